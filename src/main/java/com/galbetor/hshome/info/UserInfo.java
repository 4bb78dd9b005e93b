/*
 * Bean for the signed-in user, read by the profile and chat screens. Name, email and photo can be
 * changed from the profile screen.
 */
package com.galbetor.hshome.info;

/**
 * 登录用户信息，登录接口返回后存入本地，由DSAplication.getUserInfo()读回
 */
public class UserInfo {
	/**
	 * Numeric id; ChatActivity places it as decimal text in each message header.
	 */
	private int userId;//用户ID
	private String userName;//姓名
	private String userType;//用户类型 T老师 P家长
	private String userTel;//手机号
	/**
	 * CheckDateActivity stores a Base64 image here, built from a picture scaled to 100 pixels
	 * wide.
	 */
	private String userPhoto;//头像(Base64)
	private String userEmail;//邮箱
	/**
	 * Server address stored with the user.
	 */
	private String userUrl;//服务器地址
	private String userSerid;//学校ID

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserTel() {
		return userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String getUserSerid() {
		return userSerid;
	}

	public void setUserSerid(String userSerid) {
		this.userSerid = userSerid;
	}

	@Override
	public String toString() {
		// userPhoto is left out, so the printed form stays short even with a Base64 photo.
		return "UserInfo [userId=" + userId + ", userName=" + userName
				+ ", userType=" + userType + ", userTel=" + userTel
				+ ", userEmail=" + userEmail + ", userUrl=" + userUrl
				+ ", userSerid=" + userSerid + "]";
	}
}
