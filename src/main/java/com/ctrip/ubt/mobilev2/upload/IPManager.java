package com.ctrip.ubt.mobilev2.upload;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.mobilev2.common.Error;
import com.ctrip.ubt.mobilev2.common.ErrorHandler;
import com.ctrip.ubt.mobilev2.common.HttpErrorHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;

/**
 * Singleton that holds the deque of sender IPs. The head is the IP in use, and IPs that fail are
 * rotated to the tail.
 */
public class IPManager {

	private static final String LOG_TAG = "IPManager";
	private static final IPManager INSTANCE = new IPManager();
	private int ipFailCount = 0;

	public static IPManager getInstance() {
		return INSTANCE;
	}

	private ArrayDeque<String> ipList;

	private Boolean useIpManagerV2 = null;

	private IPManager() {
	};

	public synchronized String getIPOld() {
		// 非生产环境且连接IPV6测试WiFi时，使用IPV6发送测试
		if (Environment.PRD != UBTMobileAgent.getInstance().getCurrentEnv()
				&& DebugUtil.isCtripIpV6Wifi()) {
			return getIpv6();
		}

		this.ipList = ConfigManager.getInstance().getIPList();
		String ip = ipList == null ? "" : ipList.peekFirst();

		if (ip == null) {
			ip = "";
		}

		return ip.trim();
	}

	/**
	 * Get first Ip from IP list.
	 *
	 * @return return first IP. If IP List is empty,return empty string.
	 */
	public synchronized String getIP() {
		// The switch is read once and cached once it is non-null. Later changes in
		// DispatcherContext are not seen.
		if (useIpManagerV2 == null) {
			useIpManagerV2 = DispatcherContext.getInstance().ipManagerV2();
		}

		if (useIpManagerV2 != null && useIpManagerV2 == false) {
			return getIPOld();
		}

		// 非生产环境且连接IPV6测试WiFi时，使用IPV6发送测试
		if (Environment.PRD != UBTMobileAgent.getInstance().getCurrentEnv()
				&& DebugUtil.isCtripIpV6Wifi()) {
			return getIpv6();
		}

		// The V2 path keeps the current list, so the rotation done by reportError persists. It
		// reloads from config only when the list is empty. getIPOld replaces the list from config
		// on every call.
		if (ipList == null || ipList.isEmpty()) {
			ipList = ConfigManager.getInstance().getIPList();
		}
		String ip = ipList == null ? "" : ipList.peekFirst();

		if (ip == null) {
			ip = "";
		}

		return ip.trim();
	}

	/**
	 * Update IP list if it is changed in the config.
	 */
	public synchronized void updateIPList() {
		try {
			ArrayDeque<String> tmpIpList = ConfigManager.getInstance().getIPList();
			if (null == tmpIpList || tmpIpList.isEmpty()) {
				if (null != ipList) {
					ipList.clear();
				}

				return;
			}

			// The comparison ignores order, so a reordered but equal config keeps the current
			// rotation.
			if (isSameList(ipList, tmpIpList)) {
				return;
			} else {
				if (null != ipList) {
					ipList.clear();
				}
				ipList = tmpIpList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void addFirst(String ip) {
		ipList.addFirst(ip);
	}

	/**
	 * report an error from sender ip.
	 * 
	 * @param e the error to log
	 */
	public synchronized void reportError(Error e) {
		// Moves the current head to the tail, so the next getIP returns the following IP. An
		// empty or unloaded list has no head to move.
		if (ipList != null && !ipList.isEmpty()) {
			ipList.addLast(ipList.pollFirst());
		}
		ErrorHandler.getInstance().logError(e);
	}

	/**
	 * report an error from sender ip.
	 * 
	 * @param ip the failed ip, moved to the end of the list
	 * @param e the error to log
	 */
	public synchronized void reportError(String ip, Error e) {
		if (ipList != null && !TextUtils.isEmpty(ip)) {
			ipList.remove(ip);
			ipList.addLast(ip);
			// This counts failures since the last reset, not distinct IPs. With 3 IPs, the third
			// failure logs one all-fail error and resets the count. A reply from the collector
			// also resets it (reportSuccess).
			ipFailCount++;
			if (ipFailCount >= ipList.size()) {// All IPs have tried fail.
				String msg = StringUtil.formatToUSString(
						"All Ip send fail. Ip List:%s,fail count:%d",
						toString(), ipFailCount);
				Error allIpFail = new Error("sender.http",
						"All Ip send fail", null, ip);
				allIpFail.setCode("-203");
				allIpFail.setCustomerMessage(msg);
				HttpErrorHandler.getInstance().logAllConnectIpFail(allIpFail);
				ipFailCount = 0;
			}
		}
		ErrorHandler.getInstance().logError(e);
	}

	/**
	 * A reply came back, so the failures counted so far were not all IPs failing in a row.
	 */
	public synchronized void reportSuccess() {
		ipFailCount = 0;
	}

	/**
	 * 根据域名获取IP
	 * 
	 * @param hostname
	 *            域名
	 * @return IP地址，解析失败时返回空字符串
	 */
	private String dns(String hostname) {
		InetAddress ip = null;
		try {
			// An empty hostname skips the lookup and yields "".
			if (!TextUtils.isEmpty(hostname)) {
				ip = InetAddress.getByName(hostname);
				return ip.getHostAddress();
			}
		} catch (UnknownHostException e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
		} catch (Exception ex) {
			LogCatUtil.e(LOG_TAG, "Can't resolved hostName: " + hostname
					+ " to IP." + ex.getMessage());
		}
		return "";
	}

	/**
	 * IPV6是域名的情况下获取IP
	 * 
	 * @return IP地址
	 */
	public String getIpv6() {
		String hostName = ConfigManager.getInstance().getIPV6HostName();
		String addr = dns(hostName);
		if (!TextUtils.isEmpty(addr)) {
			// An IPv6 literal must be bracketed before a port, e.g. "::1" becomes "[::1]:80". A
			// failed lookup stays "".
			addr = StringUtil.formatToUSString("[%s]:80", addr);
		}
		return addr;
	}

	@Override
	public String toString() {
		if (ipList != null) {
			StringBuilder sb = new StringBuilder();
			for (String ip : ipList) {
				sb.append('[').append(ip).append("],");
			}

			return sb.toString();
		}

		// Falls back to Object.toString when no list has been loaded.
		return super.toString();
	}

	/**
	 * reset SERVER_IP to default value
	 */
	public void resetServerIPToDefault() {
		try {
			DispatcherContext.getInstance().updateConfig(
					"IP_LIST", "");
			DispatcherContext.getInstance().updateConfig(
					"HTTP_SERVER", "");
			DispatcherContext.getInstance().updateConfig(
					"TCP_HOST", "");
			// Emptying the local list makes the V2 getIP reload from config on its next call. The
			// lock keeps the clear from meeting getIP or reportError.
			synchronized (this) {
				if (null != ipList) {
					ipList.clear();
				}
			}
		} catch (Exception e) {
			LogCatUtil.e(LOG_TAG, "resetServerIPToDefault exception.", e);
		}
	}

	private boolean isSameList(ArrayDeque<String> currentIpList, ArrayDeque<String> newIpList) {
		if (null == currentIpList && null == newIpList) {
			return true;
		} else if (null == currentIpList && null != newIpList) {
			return false;
		} else if (null != currentIpList && null == newIpList) {
			return false;
		}

		try {
			if (currentIpList.size() != newIpList.size()) {
				return false;
			}
			for (String ip : newIpList) {
				if (!currentIpList.contains(ip)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
