package com.galtaza.service;

/**
 * Action strings that senders and receivers must match exactly; changing a value disconnects them
 * without any error. START_SERVICE_POOL drives login and logout handling in
 * StartServicePoolService, and MESSAGE_BOX gets its five-minute updateOnline broadcasts. Not every
 * value shares the com.galtaza prefix, and the later ones are not final.
 */
public class CommonEventNames {
	
	// 用户账号出错广播
	public static final String ACCOUNT_ERROR = "com.galtaza.service.CommonEventNames.ACCOUNT_ERROR";
	//开启轮询服务
	public static final String START_SERVICE_POOL = "com.galtaza.service.startServicePoolService";
	public static final String SEARCH_MAIN = "com.galtaza.activity.search.searchMain";
	//新闻到主界面
	public static final String NEWS_MAIN = "com.galtaza.activity.news.newsMain";
	public static final String WEBVIEW_GO_BACK = "com.galtaza.activity.square.webview.goback";
	// 点击广场，动态加载广告
	public static final String SQUARE_LOAD_AD = "com.activity.square.square.load.ad";
	// 刷新广场页面
	public static final String SQUARE_REFRESH = "com.activity.square.refresh";
	// 广场只收持有此签名权限的应用（即本应用）发出的广播
	public static final String SQUARE_PERMISSION = "com.galtaza.permission.SQUARE";
	// 刷新消息中心
	public static final String MESSAGE_BOX = "com.galtaza.activity.message.messageBox";
	// 刷新主界面
	public static final String MAIN_BOX = "com.galtaza.activity.mainBox";
	// 更新昵称
	public static final String MAIN_BOX_UPDATE_NICK_NAME = "com.galtaza.activity.mainBox.update.nickName";
	
	/**
	 * 用户下线广播
	 */
	public static final String USER_OFFLINE = "com.galtaza.service.CommonEventNames.GALTAZA_USER_OFFLINE";
	
	/**
	 * 注销账号
	 */
	public static final String CANCEL_ACCOUNT = "com.galtaza.service.CommonEventNames.GALTAZA_CANCEL_ACCOUNT";
	
	
	/**
	 * 获取推送服务类型发出的广播。
	 */
	public static String GET_SERVICE_TYPE = "com.galtaza.service.CommonEventNames.GET_SERVICE_TYPE";
	
	/**
	 * 设置推送图标广播
	 */
	public static String SET_SERVICE_ICON = "com.galtaza.service.CommonEventNames.SET_SERVICE_ICON";
	
	/**
	 * 登录成功的广播。
	 */
	public static String LOGIN_SUCCESS = "com.galtaza.service.CommonEventNames.LOGIN_SUCCESS";
	
	/**
	 * 用户注销时发出的广播
	 */
	public static String USER_LOGOUT = "com.galtaza.service.CommonEventNames.USER_LOGOUT";
	
	/**
	 * 接收并处理推送消息的广播
	 */
	public static String RECEIVE_PUSH = "com.galtaza.service.pushservice.receivePush";
}
