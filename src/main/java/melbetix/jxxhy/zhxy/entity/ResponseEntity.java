/*
 * Generic envelope for server replies: a status code, a message, free-form extra data and a
 * DataInfo block holding a single item, an original single item, a list of items and paging
 * details. isStatusSuccess and isAuthInvalid each compare the code to one constant. The
 * capitalised field names act as JSON keys under Gson's default naming. DataInfoEntity and
 * PageInfoEntity are non-static inner classes, so each instance is tied to an enclosing
 * ResponseEntity.
 */
package melbetix.jxxhy.zhxy.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * 统一的返回实体类
 *
 */
public class ResponseEntity<T> implements Serializable {

    /**
     * A fixed value keeps serialised copies readable after compatible field changes, where a
     * computed one would change.
     */
    private static final long serialVersionUID = 1L;

    /* 通用的Status */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 0;
    /**
     * No method in this class tests this code; callers compare getStatusCode() against it
     * themselves.
     */
    public static final int STATUS_DATA_NOCHANGE = 100;
    public static final int STATUS_AUTH_INVALID = 403;

    private int StatusCode;//状态码
    private String Message;//消息内容
    /**
     * Typed as Object, so parsed content arrives as whatever generic structure the deserialiser
     * builds.
     */
    private Object ExtData;//额外的数据
    public DataInfoEntity<T> DataInfo;//数据内容

    public String userName;
    public String password;

    public ResponseEntity() {}

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 是否成功
     */
    public boolean isStatusSuccess() {
        // Only exactly 1 counts as success; 0, 100 and 403 all return false here.
        return StatusCode == STATUS_SUCCESS;
    }

    /**
     * 是否授权过期
     */
    public boolean isAuthInvalid() {
        // True for 403 alone, so any other failure code reads as not expired.
        return StatusCode == STATUS_AUTH_INVALID;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }


    public int getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(int statusCode) {
        StatusCode = statusCode;
    }

    public Object getExtData() {
        return ExtData;
    }

    public void setExtData(Object extData) {
        ExtData = extData;
    }

    public DataInfoEntity<T> getDataInfo() {
        return DataInfo;
    }

    public void setDataInfo(DataInfoEntity<T> dataInfo) {
        DataInfo = dataInfo;
    }

    @Override
    public String toString() {
        // ResponseEntity.this refers to this same instance; the string is the Gson JSON of every
        // field, including the nested DataInfo and PageInfo.
        return new Gson().toJson(ResponseEntity.this);
    }

    /**
     * Declares its own T, which hides the outer one; the DataInfo field uses the outer T, so the
     * two match in practice. Because the class is inner, creating one directly needs an outer
     * instance, as in response.new DataInfoEntity<>().
     */
    public class DataInfoEntity<T> implements Serializable {

        private static final long serialVersionUID = 1L;

        private T SingleData;
        /**
         * A second slot of the same type next to SingleData; nothing in this class fills or
         * compares it.
         */
        private T SingleDataOrg;
        private List<T> ListData;
        private ResponseEntity<T>.PageInfoEntity PageInfo;

        public DataInfoEntity() {}

        public T getSingleData() {
            return SingleData;
        }

        public void setSingleData(T singleData) {
            SingleData = singleData;
        }

        public T getSingleDataOrg() {
            return SingleDataOrg;
        }

        public void setSingleDataOrg(T singleDataOrg) {
            SingleDataOrg = singleDataOrg;
        }

        public List<T> getListData() {
            return ListData;
        }

        public void setListData(List<T> listData) {
            ListData = listData;
        }

        public ResponseEntity<T>.PageInfoEntity getPageInfo() {
            return PageInfo;
        }

        public void setPageInfo(ResponseEntity<T>.PageInfoEntity pageInfo) {
            PageInfo = pageInfo;
        }
    }

    /**
     * No type parameter of its own, so it is written ResponseEntity<T>.PageInfoEntity.
     */
    public class PageInfoEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Stored as given; this class does not fix whether page numbers start at 0 or 1, or how
         * they relate to TotalPage.
         */
        private int CurrentPageIndex;
        private int TotalPage;
        private int TotalRecord;

        public PageInfoEntity() {}

        public int getCurrentPageIndex() {
            return CurrentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            CurrentPageIndex = currentPageIndex;
        }

        public int getTotalPage() {
            return TotalPage;
        }

        public void setTotalPage(int totalPage) {
            TotalPage = totalPage;
        }

        public int getTotalRecord() {
            return TotalRecord;
        }

        public void setTotalRecord(int totalRecord) {
            TotalRecord = totalRecord;
        }
    }
}
