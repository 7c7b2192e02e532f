/*
 * Holds one app version record: size, version name, code, description and download URL, all as
 * strings. Two getters swap a null for a default and store it.
 */
package melbetix.jxxhy.zhxy.entity;

public class VersionInfo{
	
	private static final long serialVersionUID = 1L;
	private String id;
	private String versionSize;
	private String Version;
	private String versionCode;
	private String versionDesc;
	private String DownLoadUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersionSize() {
		return versionSize;
	}

	public void setVersionSize(String versionSize) {
		this.versionSize = versionSize;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	/**
	 * A null code becomes "0.0.0" and is stored, so callers never get null back.
	 */
	public String getVersionCode() {
		if(versionCode == null)
			versionCode = "0.0.0";
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * A null description becomes "" and is stored.
	 */
	public String getVersionDesc() {
		if(versionDesc == null)
			versionDesc = "";
		return versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}

	public String getDownLoadUrl() {
		return DownLoadUrl;
	}

	public void setDownLoadUrl(String downLoadUrl) {
		DownLoadUrl = downLoadUrl;
	}

	
}
