/*
 * Process-wide singleton that holds the SDK's startup settings and starts its data pipeline.
 * initializeUBT records the environment, chooses the default collection URLs for it and starts
 * config loading. Unless restricted mode is on, it also installs the crash handler, starts the two
 * priority senders and the save task, and in the main process runs boot bookkeeping and bill
 * upload. Most other members are flags and ids that host code sets and other SDK classes read
 * back. A few setters also write into the DispatcherContext config or make running senders
 * reconnect, so server and environment changes reach live connections.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.UBTContextCorrelation;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.service.CrashHandler;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.mobilev2.store.DBDeleteFailHandle;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.upload.IPManager;
import com.ctrip.ubt.mobilev2.upload.Sender;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * UBT SDK 初始化
 */
public class UBTInitiator {
	
	/**
	 * isIBUApp compares against this id, and setMcdConfigAPPID can map one listed input id to it.
	 */
	public static final String IBUAPPID="37";
	/** FragmentTab页面规范检测日志开关，默认关闭 */
	private boolean needDebugLogWarning = false;
	/**
	 * Set once both senders are running, which makes every later initV2Sender call a no-op.
	 */
	private boolean ubtSenderStart = false;
	private boolean blockMainProcessCheck = false;
	
	/**海外切境外真实 URL*/
	private boolean overseaUrlTranform = false;
	/** MCD 配置APPID */
	private String mcdConfigAPPID = "";
	/** MCD 配置APPID Version*/
	private String mcdConfigAPPVer = "999.000";
	/** 使用 MCD 配置IP列表*/
	private boolean usingMCDConfig = true;
	/** 阻止子进程上报数据*/
	private boolean blockSubProcessSendData = false;
	/** 是否使用PageID相关逻辑 */
	private boolean usingPageIDRelation = false;
	/** PageID相关逻辑开关， 默认不开*/
	private String pageIDRelationStatus="0";
	
	/** 用于测试环境，需要强制打点到某个min上时添加，例: 192.168.11.11:8988 */
	private String debugServerIPPort = "";
	/** 是否禁用MCD IP*/
	private boolean disableMCDConfigIPList = true;
	
	/** needDebugLog 默认需要打印日志*/
	private boolean needDebugLog = true;
	
	private boolean crashFlag = false;
	
	/** 拉MCD配置连接错误时间 */
	private long connectErrTime = 0L;
	
	/**
	 * Android view-tag resource ids resolved in initializeUBT; they stay 0 if the context is null
	 * or the resource name is not found.
	 */
	private int ubtActionTagKeyId = 0;
	private int ubtActionTagKeyIdRN = 0;

	/**
	 * A clientCode equal to this placeholder is treated as absent by getConfigRequestCid.
	 */
	private static final String DEFAULT_CLIENTID = "00000000000000000000";

	/** ------------------------------- v2 modify start ------------------------------------ */
	/** 默认发送地址，根据 sdk 使用的是测试还是正式环境选择*/
	private String defaultDispatchURL = null;
	
	private String defaultDispatchURL_HttpPost = null;
	
	private Environment environment;
	
	/**
	 * Both stay null until initV2Sender runs with sendFlag true, so every method that uses them
	 * checks for null first.
	 */
	private Sender realtimeSender;
	private Sender normalSender;
	/** ------------------------------- v2 modify end ------------------------------------ */
	
	private boolean disableGetMac = false;

	/**
	 * !!DataCorrelation!!
	 * 该字段在 sdk public 接口予以暴露，可通过该 DataCorrelation 标识数据之间的关联性 (页面停留时间，路由时间等时间类型数据 标识数据是否属于同一次请求，同一次acitivity/viewController/fragment实例)
	 */
	private UBTContextCorrelation dataCorrelation = UBTContextCorrelation.ContextTypeTime;

	private UBTInitiator(){}
	
	public static UBTInitiator getInstance(){
		return UBTInitiatorHolder.instance;
	}
	
	private static class UBTInitiatorHolder{
		private final static UBTInitiator instance = new UBTInitiator();
	}

	/**
	 * 开启 UBT 必要功能初始化
	 * @param context - Context
	 * @param isMainProcess - isMainProcess
	 * @param environment - 默认发送地址 DEV - SIT - UAT - PRD
	 * @param sendFlag - 是否开始打开发送  SenderTimer
	 */
	public void initializeUBT(Context context, boolean isMainProcess, Environment environment, boolean sendFlag) {
		// Catching Throwable keeps SDK startup failures away from the host app. A failing step is
		// logged and the steps after it are skipped, but earlier steps keep their effect.
		try {
			
			this.environment = environment;
			
			//初始化ubt actionTag的key的id
			if(context != null) {
				// getIdentifier looks the resource up by name at runtime and returns 0 when the
				// app does not define it.
				ubtActionTagKeyId = context.getResources().getIdentifier("ubt_auto_action_tag_key", "id", context.getPackageName());
				//初始化RN Bridge View ViewTag id
				ubtActionTagKeyIdRN = context.getResources().getIdentifier("react_test_id", "id", context.getPackageName());
			}
			
			// The URLs are set before config loading starts, so they hold the current
			// environment's values from that point on.
			initDefaultDispatchURL(environment);
			//加载配置
			DispatcherContext.getInstance().startLoadConfig("");
			// In restricted mode, startup stops after config loading: no crash handler, no
			// senders, no save task and no bill upload.
			if(!UBTMobileAgent.getInstance().isRestrictMode()){
				CrashHandler.getInstance().init(context);
				initv2(isMainProcess, sendFlag);
				Collector.getInstance().startSaveTask();
				if(isMainProcess){
					UBTBillManager.getInstance().startUploadBill();
				}
			}
		} catch (Throwable ex) {
			LogCatUtil.e("UBTMobileAgent",ex.getMessage(), ex);
		}
	}

	private void initv2(boolean isMainProcess, boolean sendFlag){
		// The database bookkeeping runs on the pool and only in the main process, while sender
		// start runs on the calling thread in every process.
		if(isMainProcess){
			UBTThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					DBDeleteFailHandle.getInstance().constructDeleteFailMsgIDSet();
					DispatcherContext.getInstance().saveMainBootCount();
					DBManager.checkLocalDBForAppBoot();
				}
			});
		}

		initV2Sender(sendFlag);
	}
	
	/**
	 * sendFlag false returns without setting ubtSenderStart, so a later call with true still
	 * starts the senders. A second call with true does nothing.
	 */
	public void initV2Sender(boolean sendFlag){
		if(!sendFlag) {
			return;
		}
		if(ubtSenderStart) return;
		realtimeSender = new Sender(UBTPriorityType.REALTIME);
		normalSender = new Sender(UBTPriorityType.NORMAL);
		UBTThreadPool.execute(realtimeSender, true);
		UBTThreadPool.execute(normalSender, true);
		ubtSenderStart = true;
	}
	
	/**
	 * Returns 0 when the senders were never started.
	 */
	public long getSaveFailDirectSendSuccessCount(){
		if(normalSender != null) return normalSender.getSaveFailDirectSendSuccessCount();
		else return 0;
	}
	
	/**
	 * Each sender that has been created is told to reconnect, and either can be null. Callers in
	 * this class pass null for ip.
	 */
	public void closeSendersSocket(String ip){
		if(realtimeSender != null)
			realtimeSender.reconnectSocket(ip);
		
		if(normalSender != null)
			normalSender.reconnectSocket(ip);
	}
	
	/**
	 * 根据环境选择默认发送地址：PRD 使用正式地址，其他环境使用 UAT 地址
	 * */
	private void initDefaultDispatchURL(Environment environment) {
		// Only PRD selects the production URLs; every other value, including null, gets the UAT
		// pair.
		if (environment == Environment.PRD) {
			defaultDispatchURL = "https://ubt-collect.example/bf.gif";
			defaultDispatchURL_HttpPost = "https://ubt-collect.example/bee/collect";
		} else {
			defaultDispatchURL = "http://ubt-uat.example/bf.gif";
			defaultDispatchURL_HttpPost = "http://ubt-uat.example/bee/collect";
		}

	}

	public String getDefaultDispatchURL() {
		return defaultDispatchURL;
	}
	
	public String getDefaultDispatchURL_HttpPost() {
		return defaultDispatchURL_HttpPost;
	}
	
	public Environment getEnvironment() {
		return environment;
	}

	public boolean getNeedDebugLog() {
		return needDebugLog;
	}

	public void setNeedDebugLog(boolean needDebugLog) {
		this.needDebugLog = needDebugLog;
	}
	
	public boolean isDisableGetMac() {
		return disableGetMac;
	}

	public void setDisableGetMac(boolean disableGetMac) {
		this.disableGetMac = disableGetMac;
	}
	
	public long getConnectErrTime() {
		return connectErrTime;
	}

	public void setConnectErrTime(long connectErrTime) {
		this.connectErrTime = connectErrTime;
	}
	
	public int getUBTActionTagKeyId() {
		return ubtActionTagKeyId;
	}

	public boolean getCrashFlag() {
		return crashFlag;
	}
	
	public void setCrashFlag(boolean crashFlag) {
		this.crashFlag = crashFlag;
	}

	public int getUBTActionTagKeyIdRN() {
		return ubtActionTagKeyIdRN;
	}

	/**
	 * 控制UBT开发模式
	 */
	public void setUBTDebugMode(boolean debugStatus){
		// Stored as the string "1" or "0"; getUBTDebugMode reads it back as an int with default 0,
		// so an unset key means off.
		DispatcherContext.getInstance().updateConfig("UBTDEBUG", debugStatus ? "1":"0");
		setNeedDebugLog(debugStatus);
	}

	public boolean getUBTDebugMode(){
		return DispatcherContext.getInstance().getConfigInt("UBTDEBUG", 0) == 1;
	}
	/**
	 * !!DataCorrelation!!
	 * 该字段在 sdk public 接口予以暴露，可通过该 DataCorrelation 标识数据之间的关联性 (页面停留时间，路由时间等时间类型数据 标识数据是否属于同一次请求，同一次acitivity/viewController/fragment实例)
	 * @param dataCorrelationIn
     */
	@Deprecated
	public void setDataCorrelation(UBTContextCorrelation dataCorrelationIn){
		dataCorrelation = dataCorrelationIn;
	}

	@Deprecated
	public UBTContextCorrelation getDataCorrelation(){
		return dataCorrelation;
	}

	/**
	 * Fragment、FragmentTabHost 页面定义规范检测是否需要打印给客户端日志
	 * @return
	 */
	public boolean isNeedDebugLogWarning() {
		return needDebugLogWarning;
	}

	/**
	 * Fragment、FragmentTabHost 页面定义规范检测是否需要打印给客户端日志
	 * @param needDebugLogWarning
	 */
	public void setNeedDebugLogWarning(boolean needDebugLogWarning) {
		this.needDebugLogWarning = needDebugLogWarning;
	}

	public boolean isBlockMainProcessCheck() {
		return blockMainProcessCheck;
	}

	public void setBlockMainProcessCheck(boolean blockMainProcessCheck) {
		this.blockMainProcessCheck = blockMainProcessCheck;
	}

	public boolean isOverseaUrlTranform() {
		return overseaUrlTranform;
	}

	public void setOverseaUrlTranform(boolean overseaUrlTranform) {
		this.overseaUrlTranform = overseaUrlTranform;
	}

	public String getMcdConfigAPPID() {
		return mcdConfigAPPID;
	}

	/**
	 * 设置使用方的APPID，将决定使用 MCD 配置的 IP列表
	 */
	public void setMcdConfigAPPID(String mcdConfigAPPID) {
		// Four specific input ids are replaced by fixed ids, compared ignoring case. Any other
		// value, including null, is stored unchanged.
		if("481001".equalsIgnoreCase(mcdConfigAPPID)){
			this.mcdConfigAPPID = "99999999";
		}else if("100000411".equalsIgnoreCase(mcdConfigAPPID)){
			this.mcdConfigAPPID = IBUAPPID;
		}else if("5093".equalsIgnoreCase(mcdConfigAPPID)) {
			this.mcdConfigAPPID = "5109";
		}else if("1013".equalsIgnoreCase(mcdConfigAPPID)) {
			this.mcdConfigAPPID = "5077";
		}else{
			this.mcdConfigAPPID = mcdConfigAPPID;
		}
	}

	public String getMcdConfigAPPVer() {
		return mcdConfigAPPVer;
	}

	/**
	 * 设置使用方的APPVer
	 * @param mcdConfigAPPVer
	 */
	public void setMcdConfigAPPVer(String mcdConfigAPPVer) {
		this.mcdConfigAPPVer = mcdConfigAPPVer;
	}

	public boolean isUsingMCDConfig() {
		return usingMCDConfig;
	}

	public void setUsingMCDConfig(boolean usingMCDConfig) {
		this.usingMCDConfig = usingMCDConfig;
	}
	
	/**
	 * 是否为 IBU App
	 * @return
	 */
	public boolean isIBUApp() {
		// True when the stored id equals IBUAPPID, whether that id was passed directly or produced
		// by the mapping in setMcdConfigAPPID.
		if(IBUAPPID.equals(mcdConfigAPPID)) {
			return true;
		}
		return false;
	}

	public boolean isBlockSubProcessSendData() {
		return blockSubProcessSendData;
	}

	public void setBlockSubProcessSendData(boolean blockSubProcessSendData) {
		this.blockSubProcessSendData = blockSubProcessSendData;
	}

	/** 获取进行拉取配置请求的ID */
	public String getConfigRequestCid() {
		/** 从配置中获取 */
		String mcdCid = UBTMobileAgent.getInstance().getClientCode();
		/** 无有效 clientCode 时使用 vid */
		if(TextUtils.isEmpty(mcdCid) || DEFAULT_CLIENTID.equalsIgnoreCase(mcdCid)){
			// Falls back to the vid when clientCode is empty or equals the placeholder constant.
			return UBTMobileAgent.getInstance().getVid();
		}else{
			return mcdCid;
		}
	}
	
	/**
	 * 是否启用PageID关联业务逻辑
	 * false 不启用， ture 启用
	 * @return
	 */
	@Deprecated
	public boolean isUsingPageIDRelation() {
		return usingPageIDRelation;
	}

	/**
	 * 设置启用PageID关联业务逻辑
	 * @param usingPageIDRelation
	 */
	public void setUsingPageIDRelation(boolean usingPageIDRelation) {
		this.usingPageIDRelation = usingPageIDRelation;
		// Only the initial "0" is promoted: "0" becomes "1", while a status already set to any
		// other value, such as "2", stays as it is.
		if("0".equals(pageIDRelationStatus)) {
			pageIDRelationStatus="1";
		}
	}

	public String getPageIDRelationStatus() {
		return pageIDRelationStatus;
	}

	public void setPageIDRelationStatus(String pageIDRelationStatus) {
		this.pageIDRelationStatus = pageIDRelationStatus;
	}
	
	/**
	 * 获取测试服IP端口
	 * @return
	 */
	public String getDebugServerIPPort() {
		// Reads the value saved in the config rather than the field, and returns "" whenever debug
		// mode is off, even if a server was set.
		if(DebugUtil.isDebugMode()) {
			return DispatcherContext.getInstance().getConfigString("SERVER_IP_DEBUG","");
		}
		return "";
	}

	/**
	 * 设置测试服IP端口
	 * @param debugServerIPPort
	 */
	public void setDebugServerIPPort(String debugServerIPPort) {
		this.debugServerIPPort = debugServerIPPort;

		DispatcherContext.getInstance().updateConfig("SERVER_IP_DEBUG", debugServerIPPort);

		/** 判断一下当前是否仍为调试状态 */
		if(!TextUtils.isEmpty(debugServerIPPort)) {
			// A non-empty address turns debug status on; an empty or null one turns it off.
			DebugUtil.setUBTDebugStatus(true);
		}else{
			DebugUtil.setUBTDebugStatus(false);
		}
		// A live socket is reused, so running senders reconnect to pick up the new server.
		closeSendersSocket(null);
	}

	public boolean isDisableMCDConfigIPList() {
		return disableMCDConfigIPList;
	}

	public void setDisableMCDConfigIPList(boolean disableMCDConfigIPList) {
		this.disableMCDConfigIPList = disableMCDConfigIPList;
	}

	/**
	 *(开发者模式 - 设置环境)
	 * 重置UBT发送环境，PRD环境下可以切换调试状态，非PRD环境下可以切回PRD。
	 * @param toUATTestEnv - 指示是当前应该切的新环境
	 */
	public void resetUBTSendEnv(boolean toUATTestEnv) {
		/** 1. 记录上次的初始化环境 */
		String preEnv = this.environment.name();

		/** 2. 环境切换-PRD - UAT*/
		if (this.environment == Environment.PRD) {
			// From PRD the environment itself never changes; only debug status follows
			// toUATTestEnv.
			DebugUtil.setUBTDebugStatus(toUATTestEnv);
		} else {
			/** toUATTestEnv = true, UAT -> UAT | toUATTestEnv = false, UAT -> PRD*/
			DebugUtil.setUBTDebugStatus(false);
			// From any non-PRD environment, debug status is always cleared. Only toUATTestEnv
			// false moves the SDK to PRD, and true leaves the environment as it is.
			if(!toUATTestEnv) {
				UBTMobileAgent.getInstance().setCurrentEnv(Environment.PRD);
				//initialize current environment as PRD;
				this.environment = Environment.PRD;
				//recorrect service ips
				this.initDefaultDispatchURL(this.environment);
				//reset environment to default UBT server ips
				IPManager.getInstance().resetServerIPToDefault();
				//reload configs
				DispatcherContext.getInstance().startLoadConfig("");
				// Runs last, after environment, URLs, server IPs and config have all been reset,
				// so the reconnected sockets use the PRD values.
				UBTInitiator.getInstance().closeSendersSocket(null);
			}
		}

		/** 3. 切换完环境，打印调试信息 & 上报数据 */
		Map<String, String> traceData = new HashMap<>();
		// Example: starting in a non-PRD environment with toUATTestEnv false records preEnv as
		// that environment's name, setEnv "PRD" and expect_isTestEnv "false".
		traceData.put("preEnv", preEnv);
		traceData.put("setEnv", this.environment.name());
		traceData.put("expect_isTestEnv", String.valueOf(toUATTestEnv));
		UBTMobileAgent.getInstance().debugTrace("sdk_app_reset_env", traceData, null);
	}
	
	public boolean isContextCorrelation() {
		// Always returns false, whatever dataCorrelation holds.
		return false;
	}
}
