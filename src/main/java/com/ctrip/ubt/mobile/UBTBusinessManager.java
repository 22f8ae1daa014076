/*
 * Process-wide hub that hands tracking data to callbacks registered by the host app. Hosts
 * register listeners through the set and add methods, and each trigger method forwards its data to
 * whatever listeners are registered at that moment, skipping any that are null. Each set call
 * replaces its single-slot listener. Page-change and data-message listeners are kept in
 * copy-on-write lists, so they can be added or removed while a dispatch is iterating. Data-message
 * delivery runs asynchronously on the SDK thread pool and only while
 * openUBTDataMessageListener(true) is in effect.
 */
package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.metric.LoadTimeMetric;
import com.ctrip.ubt.mobile.metric.worm.ClientIPModel;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UBTBusinessManager {

	private final static String tag="UBTBusinessManager";
	
	private IUBTExtraDataListener sensorCheckListener;
	
	private IUBTExtraDataListener clickActionListener;
	
	private IUBTExtraKeyDataListener pageViewListener;
	/**
	 * The list allows duplicates, so a listener added twice is called twice per page change until
	 * it is removed twice.
	 */
	private List<IUBTExtraKeyDataListener> iPageViewChangeListenerLists = new CopyOnWriteArrayList<>();

    private List<IUBTDataMessageListener> iUBTDataMessageListenerLists = new CopyOnWriteArrayList<>();
    /**
     * Off by default; triggerDataMessage reads it inside the pooled task, so its value when the
     * task runs decides delivery, not its value when the trigger is called.
     */
    private boolean openDataMessage =false;
    
	private IUBTUsageStatisticsCallBack usageStatisticsCallBack;
	
	/**
	 * 客户端ip数据回调Listener：客户端打印的 worm 日志回调
	 */
	private IUBTClientIPDataListener clientIPDataListener;
	
	/**
	 * 单例
	 * @return
	 */
	public static UBTBusinessManager getInstance(){
		// The holder class is initialized only on first access, and JVM class initialization makes
		// that creation happen once and thread-safely.
		return UBTBusinessManagerHolder.INSTANCE;
	}
	
	/**
	 * UBT Singleton
	 */
	private static class UBTBusinessManagerHolder{
		private static final UBTBusinessManager INSTANCE=new UBTBusinessManager();
	}
	
	/**
	 * 感知事件额外数据回调（已废弃）
	 * @param sensorCheckListener
	 */
	@Deprecated
	public void setSensorCheckListener(IUBTExtraDataListener sensorCheckListener){
		this.sensorCheckListener=sensorCheckListener;
	}
	
	/**
	 * 注册 Click 点击日志回调监听
	 * @param clickActionListener
	 */
	public void setClickActionListener(IUBTExtraDataListener clickActionListener){
		this.clickActionListener=clickActionListener;
	}
	
	/**
	 * 页面回调到单页监听，可被覆写
	 * @param pageViewListener
	 */
	@Deprecated
	public void setPageViewListener(IUBTExtraKeyDataListener pageViewListener){
		this.pageViewListener=pageViewListener;
	}

	/**
	 * A null listener is ignored, so the list never holds null from this path.
	 */
	public void addPageViewChangeListener(IUBTExtraKeyDataListener listener){
		if(listener == null) return;
		this.iPageViewChangeListenerLists.add(listener);
	}

	/**
	 * Removes only the first matching occurrence; a null argument is ignored.
	 */
	public void removePageViewChangeListener(IUBTExtraKeyDataListener listener){
		if(listener == null) return;
		this.iPageViewChangeListenerLists.remove(listener);
	}

	public void setClientIPDataListener(IUBTClientIPDataListener clientIPDataListener){
		this.clientIPDataListener=clientIPDataListener;
	}
	
	public void setUsageStatisticsCallBack(IUBTUsageStatisticsCallBack usageStatisticsCallBack){
		this.usageStatisticsCallBack=usageStatisticsCallBack;
	}

	public String getUBTPersistVid() {
		return LoadTimeMetric.getInstance().getPersistVid();
	}
	
	/********************************************************************************************************/
	/***************************** UBT 内部，数据采集，分析，拼装完成后 ****************************************/
	/********************************************************************************************************/
	
	/**
	 * 已废弃
	 * @param extraData
	 */
	@Deprecated
	public void triggerSensorCheck(Map<String,String> extraData){
		if(sensorCheckListener!=null) sensorCheckListener.onResult(extraData);
	}
	
	public void triggerClickActionData(Map<String,String> extraData){
		if(clickActionListener!=null) clickActionListener.onResult(extraData);
	}
	
	/**
	 * Dispatch order is the deprecated single listener, then the list in registration order, then
	 * the usage-statistics callback. If a list listener throws, the loop stops and the error is
	 * logged, so later list listeners miss this event, but the usage callback still runs.
	 * Exceptions from the single listener or the usage callback are not caught here and reach the
	 * caller.
	 */
	public void triggerPageViewAction(String pageCode, Map<String,String> viewInfo){
		if(pageViewListener!=null) pageViewListener.onResult(pageCode, viewInfo);
		if(iPageViewChangeListenerLists != null && !iPageViewChangeListenerLists.isEmpty()){
			try {
				for(IUBTExtraKeyDataListener listener : iPageViewChangeListenerLists){
					if(listener != null) listener.onResult(pageCode, viewInfo);
				}
			}catch(Exception e){
				LogCatUtil.e(tag,"iPageViewChangeListenerLists exception",e);
			}
		}

		if(usageStatisticsCallBack != null){
			usageStatisticsCallBack.pageChangeTrigger(pageCode,viewInfo);
		}
	}

	public void triggerAppUsageDuration(){
		if(usageStatisticsCallBack != null) usageStatisticsCallBack.appUsageDuration();
	}

	public void triggerClientIPChangeAction(List<ClientIPModel> list){
		if(clientIPDataListener!=null) clientIPDataListener.onResult(list);
	}

	public void openUBTDataMessageListener(boolean open){
		this.openDataMessage = open;
	}

    /**
     * A null listener is ignored.
     */
    public void addDataMessageListener(IUBTDataMessageListener listener){
        if(listener != null){
            try {
                if(iUBTDataMessageListenerLists != null){
                    iUBTDataMessageListenerLists.add(listener);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void removeDataMessageListener(IUBTDataMessageListener listener){
        if(listener != null){
            try {
                if(iUBTDataMessageListenerLists != null){
                    iUBTDataMessageListenerLists.remove(listener);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The same list object is passed to every listener on a pool thread, so the caller should not
     * change it after this call. An exception from one listener is printed and skips the remaining
     * listeners for this batch.
     */
    public void triggerDataMessage(final List<Message> list){
        UBTThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(openDataMessage && iUBTDataMessageListenerLists != null && !iUBTDataMessageListenerLists.isEmpty()){
                        for(IUBTDataMessageListener item:iUBTDataMessageListenerLists){
                            if(item != null) item.onMessage(list);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


	/**************************** 回调方法 *********************************************************************/
	public interface IUBTExtraDataListener {
		void onResult(Map<String, String> extraData);
	}
	
	public interface IUBTExtraKeyDataListener {
		/**
		 * 
		 * @param pageId
		 * @param viewInfo - ext info
		 */
		void onResult(String pageId, Map<String, String> viewInfo);
	}
	
	public interface IUBTClientIPDataListener {
		/**
		 * @param list
		 */
		void onResult(List<ClientIPModel> list);
	}
	
	/**
	 * appUsageDuration is fired by triggerAppUsageDuration; pageChangeTrigger is fired by
	 * triggerPageViewAction after every page listener has been called.
	 */
	public interface IUBTUsageStatisticsCallBack{
		
		void appUsageDuration();
		
		/**
		 * 页面变化时，触发的callback
		 * @param pageId
		 * @param viewInfo
		 */
		void pageChangeTrigger(String pageId, Map<String, String> viewInfo);
		
	}

    /**
     * 批量数据上报时，回调给业务方消息队列中的数据
     */
    public interface IUBTDataMessageListener {

        /**
         *
         * @param list
         */
        void onMessage(List<Message> list);
    }
}
