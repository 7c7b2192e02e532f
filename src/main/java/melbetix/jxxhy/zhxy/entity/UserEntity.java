/*
 * Holds the profile of a signed-in user as a plain bean, with term, class-list and token
 * sub-objects hanging off it. Values go in through setters or by Gson reflection and come out
 * through getters. Only getHeadIcon and getTeamInfo add behaviour, turning a null into an empty
 * string or a blank term object. Three inner classes carry the nested data: TeamInfo for one term,
 * classData for each element of the class list, and TokenInfo for an access/refresh token set
 * whose field names follow the OAuth 2.0 token response. toJson on the user or on its token
 * renders that object with a default Gson instance.
 */
package melbetix.jxxhy.zhxy.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 用户信息
 */
public class UserEntity implements Serializable {

    /**
     * Fixed at 1L; Java serialization compares this against the value recorded in a stream and
     * refuses the stream on a mismatch, so it must stay 1L as long as older streams still have to
     * load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A default Gson instance uses field names verbatim as JSON keys, so these upper-case names
     * are the keys read and written, e.g. Account maps to "Account", not "account", and renaming a
     * field changes its key.
     */
    private String Account;
    private String OrganizeId;
    private String RoleName;
    private String DepartmentId;
    private String DepartmentName;
    private String DepartmentCode;
    private String Uid;
    private String UserToken;
    private String RealName;
    private boolean Gender;
    private String UserName;
    private String Email;
    private String MobilePhone;
    private String OrganizeName;
    private String Password;
    private String AreaId;
    private String NickName;
    private String UserType;
    private boolean LockoutEnabled;
    private String ChildUids;
    private String Description;
    /**
     * One entry per element of the incoming class list; the getter hands back this same list
     * object, so edits made by a caller change this user.
     */
    private List<classData> classData;
    private String term;
    private String OrganizeCode;
    private String Birthday;
    private String PhoneNumber;
    private String Job;
    private int Status;
    private String OrganizeCategory;
    private List<String> UserRoles;
    private int IsAdministrator;
    private boolean PhoneNumberConfirmed;
    private String HeadIcon;
    private String WeChat;
    private String WebChat;
    private String LockoutEndDateUtc;
    /**
     * Lower-case unlike its neighbours, so its JSON key is "loginTime"; it stays 0 when never set.
     */
    private long loginTime;
    /**
     * Separate from TokenInfo's access_token; setting one never updates the other.
     */
    private String access_token;
    private String Sid;
    private int Id;
    /**
     * Named the same as its type; in an expression such as TeamInfo == null the bare name resolves
     * to this field, while in new TeamInfo() it names the inner class.
     */
    private TeamInfo TeamInfo;
    private String ConfirmPassword;
    private int UserIM;

    private String childList;
    /**
     * The lower-case i makes the JSON key "tokeninfo", not "TokenInfo".
     */
    private TokenInfo tokeninfo;


    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public String getUserToken() {
        return UserToken;
    }

    public void setUserToken(String userToken) {
        UserToken = userToken;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public TokenInfo getTokeninfo() {
        return tokeninfo;
    }

    public void setTokeninfo(TokenInfo tokeninfo) {
        this.tokeninfo = tokeninfo;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    private String getSid() {
        return Sid;
    }

    private void setSid(String sid) {
        Sid = sid;
    }

    public String getLockoutEndDateUtc() {
        return LockoutEndDateUtc;
    }

    public void setLockoutEndDateUtc(String lockoutEndDateUtc) {
        LockoutEndDateUtc = lockoutEndDateUtc;
    }

    public boolean isLockoutEnabled() {
        return LockoutEnabled;
    }

    public void setLockoutEnabled(boolean lockoutEnabled) {
        LockoutEnabled = lockoutEnabled;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public List<String> getUserRoles() {
        return UserRoles;
    }

    public void setUserRoles(List<String> userRoles) {
        UserRoles = userRoles;
    }

    /**
     * Returns an int, not a boolean, and reads the same field as getIsAdministrator;
     * setAdministrator and setIsAdministrator both write that one field.
     */
    public int isAdministrator() {
        return IsAdministrator;
    }

    public void setAdministrator(int administrator) {
        IsAdministrator = administrator;
    }

    public String getAccount() {
        return Account;
    }

    public void setAccount(String account) {
        Account = account;
    }

    public String getOrganizeName() {
        return OrganizeName;
    }

    public void setOrganizeName(String organizeName) {
        OrganizeName = organizeName;
    }

    public String getOrganizeCode() {
        return OrganizeCode;
    }

    public void setOrganizeCode(String organizeCode) {
        OrganizeCode = organizeCode;
    }

    public String getAreaId() {
        return AreaId;
    }

    public void setAreaId(String areaId) {
        AreaId = areaId;
    }

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    public int getUserIM() {
        return UserIM;
    }

    public void setUserIM(int userIM) {
        UserIM = userIM;
    }

    public List<classData> getClassData() {
        return classData;
    }

    public void setClassData(List<classData> classData) {
        this.classData = classData;
    }

    public String getChildList() {
        return childList;
    }

    public void setChildList(String childList) {
        this.childList = childList;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getWebChat() {
        return WebChat;
    }

    public void setWebChat(String webChat) {
        WebChat = webChat;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getRealName() {
        return RealName;
    }

    public void setRealName(String realName) {
        RealName = realName;
    }

    public String getChildUids() {
        return ChildUids;
    }

    public void setChildUids(String childUids) {
        ChildUids = childUids;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    /**
     * Replaces null with an empty string and stores it, so later calls and a later toJson see ""
     * instead of a missing key; before the first call, Gson's default of skipping nulls still
     * leaves the key out.
     */
    public String getHeadIcon() {
        if (HeadIcon == null)
            HeadIcon = "";
        return HeadIcon;
    }

    public void setHeadIcon(String headIcon) {
        HeadIcon = headIcon;
    }

    /**
     * getGender and isGender both read the Gender field, so either accessor name works.
     */
    public boolean getGender() {
        return Gender;
    }

    public void setGender(boolean gender) {
        Gender = gender;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public String getOrganizeId() {
        return OrganizeId;
    }

    public void setOrganizeId(String organizeId) {
        OrganizeId = organizeId;
    }

    public String getRoleName() {
        return RoleName;
    }

    public void setRoleName(String roleName) {
        RoleName = roleName;
    }

    public String getDepartmentId() {
        return DepartmentId;
    }

    public void setDepartmentId(String departmentId) {
        DepartmentId = departmentId;
    }

    public String getDepartmentName() {
        return DepartmentName;
    }

    public void setDepartmentName(String departmentName) {
        DepartmentName = departmentName;
    }

    public String getDepartmentCode() {
        return DepartmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        DepartmentCode = departmentCode;
    }

    public String getUid() {
        return Uid;
    }

    public void setUid(String uid) {
        Uid = uid;
    }

    public String getJob() {
        return Job;
    }

    public void setJob(String job) {
        Job = job;
    }

    public String getConfirmPassword() {
        return ConfirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        ConfirmPassword = confirmPassword;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public int getIsAdministrator() {
        return IsAdministrator;
    }

    public void setIsAdministrator(int isAdministrator) {
        IsAdministrator = isAdministrator;
    }

    public boolean isGender() {
        return Gender;
    }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        MobilePhone = mobilePhone;
    }

    /**
     * When no term is set this returns a fresh TeamInfo with every string null and IsCurrent
     * false, but does not store it; setters called on that object are lost, so attach a term with
     * setTeamInfo instead.
     */
    public TeamInfo getTeamInfo() {
        return TeamInfo == null ? new TeamInfo() : TeamInfo;
    }

    public void setTeamInfo(TeamInfo teamInfo) {
        TeamInfo = teamInfo;
    }

    public boolean isPhoneNumberConfirmed() {
        return PhoneNumberConfirmed;
    }

    public void setPhoneNumberConfirmed(boolean phoneNumberConfirmed) {
        PhoneNumberConfirmed = phoneNumberConfirmed;
    }

    public String getWeChat() {
        return WeChat;
    }

    public void setWeChat(String weChat) {
        WeChat = weChat;
    }

    public String getOrganizeCategory() {
        return OrganizeCategory;
    }

    public void setOrganizeCategory(String organizeCategory) {
        OrganizeCategory = organizeCategory;
    }

    /**
     * Returns the constant 1L; Gson skips static fields, so this value never appears in toJson
     * output.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }


    /**
     * Non-static inner class, so every instance is tied to an enclosing UserEntity; the new
     * TeamInfo() in getTeamInfo is bound to the user it is called on. Start and end times are kept
     * as plain strings with no parsing here.
     */
    public class TeamInfo implements Serializable {

        private boolean IsCurrent;
        private String TermCode;
        private String TermId;
        private String StartTime;
        private String EndTime;
        private String TermName;

        public void setTermId(String TermId) {
            this.TermId = TermId;
        }

        public String getTermId() {
            return this.TermId;
        }

        public void setTermCode(String TermCode) {
            this.TermCode = TermCode;
        }

        public String getTermCode() {
            return this.TermCode;
        }

        public void setTermName(String TermName) {
            this.TermName = TermName;
        }

        public String getTermName() {
            return this.TermName;
        }

        public void setStartTime(String StartTime) {
            this.StartTime = StartTime;
        }

        public String getStartTime() {
            return this.StartTime;
        }

        public void setEndTime(String EndTime) {
            this.EndTime = EndTime;
        }

        public String getEndTime() {
            return this.EndTime;
        }

        public void setIsCurrent(boolean IsCurrent) {
            this.IsCurrent = IsCurrent;
        }

        /**
         * Returns false until setIsCurrent has been called or Gson has filled the field.
         */
        public boolean getIsCurrent() {
            return this.IsCurrent;
        }

    }

    /**
     * Package-private inner class whose instances make up the classData list; IsManager is kept as
     * an int flag, not a boolean.
     */
    class classData implements Serializable {
        /**
         * Lower-case unlike its siblings, so its JSON key is "id".
         */
        private String id;
        private String ClassNo;
        private String GradeCode;
        private String ClassName;
        private int IsManager;
        private String Subject;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getClassNo() {
            return ClassNo;
        }

        public void setClassNo(String classNo) {
            ClassNo = classNo;
        }

        public String getGradeCode() {
            return GradeCode;
        }

        public void setGradeCode(String gradeCode) {
            GradeCode = gradeCode;
        }

        public String getClassName() {
            return ClassName;
        }

        public void setClassName(String className) {
            ClassName = className;
        }

        public int getIsManager() {
            return IsManager;
        }

        public void setIsManager(int isManager) {
            IsManager = isManager;
        }

        public String getSubject() {
            return Subject;
        }

        public void setSubject(String subject) {
            Subject = subject;
        }

    }


    /**
     * Keeps the four token values exactly as received; expires_in stays an int with no conversion
     * to an expiry moment.
     */
    public class TokenInfo implements Serializable {
        private String access_token;
        private String token_type;
        private int expires_in;
        private String refresh_token;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public int getExpires_in() {
            return expires_in;
        }

        public void setExpires_in(int expires_in) {
            this.expires_in = expires_in;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        public String getToken_type() {
            return token_type;
        }

        public void setToken_type(String token_type) {
            this.token_type = token_type;
        }

        /**
         * Serializes only this token object, not the user that encloses it.
         */
        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Serializes the whole user, including the nested TeamInfo, the classData list and TokenInfo,
     * by reading fields directly rather than through getters, so the getTeamInfo fallback never
     * applies and a null TeamInfo is simply left out.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
