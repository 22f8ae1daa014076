/*
 * Resolves the SDK's server endpoints and dispatch limits from DispatcherContext configuration,
 * falling back to built-in defaults chosen by the current environment (PRD or not), the configured
 * app ID and the oversea URL transform flag. getIPList builds a shuffled, deduplicated address
 * deque from the configured or default list, then filters or promotes IPv6 entries according to
 * the IPv6 switches; getHostName and getIPV6HostName resolve host names the same way. The other
 * getters read fixed keys with defaults, and the setters write back through
 * DispatcherContext.updateConfig, so later reads see the new values.
 */
package com.ctrip.ubt.mobilev2.common;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @Description: the switch and configuration manager
 */
public class ConfigManager {
    public static final String DEFAULT_DEBUG_IP  = "203.0.113.1:8080";
    private static final String DEFAULT_UAT_HOSTNAME = "";
    private static final String DEFAULT_PRD_HOSTNAME = "log.example";
    private static final String DEFAULT_IBU_PRD_HOSTNAME = "log-sg.example";
    private static final String DEFAULT_IBU_PRD_OVERSEA_HOSTNAME = "log-sg-intl.example";
    private static final String DEFAULT_PRD_OVERSEA_HOSTNAME = "log-intl.example";
    private static final String DEFAULT_IBU_PRD_IPLIST = "203.0.113.20:80,203.0.113.21:80,203.0.113.22:80,203.0.113.23:80,203.0.113.24:80,203.0.113.25:80";
    private static final String DEFAULT_PRD_IPLIST = "203.0.113.10:80,203.0.113.11:80,203.0.113.12:80,203.0.113.13:80,203.0.113.14:80,203.0.113.15:80,203.0.113.16:80";
    private static final String DEFAULT_UAT_IPLIST = "203.0.113.1:8080";

    private static final String DEFAULT_UAT_IPV6_HOSTNAME = "log-ipv6.example";
    private static final String DEFAULT_PRD_IPV6_HOSTNAME = "log-ipv6.example";
    private int newSolutionRandom = 0;
    
    public static ConfigManager getInstance(){
        return ConfigManagerHolder.INSTANCE;
    }
    
    private static class ConfigManagerHolder{
        private static final ConfigManager INSTANCE = new ConfigManager();
    }
    
    public boolean isNewSolution(){
        return true;
    }
    
    public boolean isEnable(String switchID) {
        return false;
    }
    
    /**
     * Picks the built-in address list used when none is configured: in PRD, the IBU list when the
     * app ID is "37" or the oversea transform is on, otherwise the standard PRD list; every other
     * environment gets the UAT list.
     */
    private String getDefaultIPList(){
        String ip = "";
        if(Environment.PRD == UBTMobileAgent.getInstance().getCurrentEnv()){
            if("37".equals(UBTInitiator.getInstance().getMcdConfigAPPID()) || UBTInitiator.getInstance().isOverseaUrlTranform()){
                ip = DEFAULT_IBU_PRD_IPLIST;
            }else {
                ip = DEFAULT_PRD_IPLIST;
            }
        }else{
            ip = DEFAULT_UAT_IPLIST;
        }
        return ip;
    }

    /**
     * Fills an empty configured host with the environment default (the IBU host only for app ID
     * "37" in PRD). With the oversea transform on, it then swaps either PRD default for its
     * oversea counterpart. A custom host comes back unchanged unless it equals one of those
     * defaults.
     */
    private String getFormattedHostName(String hostname) {

        if (TextUtils.isEmpty(hostname)) {
            if (Environment.PRD == UBTMobileAgent.getInstance().getCurrentEnv()) {
                if ("37".equals(UBTInitiator.getInstance().getMcdConfigAPPID())) {
                    hostname = DEFAULT_IBU_PRD_HOSTNAME;
                } else {
                    hostname = DEFAULT_PRD_HOSTNAME;
                }
            } else {
                hostname = DEFAULT_UAT_HOSTNAME;
            }
        }

        if (UBTInitiator.getInstance().isOverseaUrlTranform()) {
            if (DEFAULT_PRD_HOSTNAME.equals(hostname)) {
                hostname = DEFAULT_PRD_OVERSEA_HOSTNAME;
            } else if (DEFAULT_IBU_PRD_HOSTNAME.equals(hostname)) {
                hostname = DEFAULT_IBU_PRD_OVERSEA_HOSTNAME;
            }
        }

        return hostname;
    }

    /**
     * Each call builds a new deque, so callers may consume it. On an exception it returns whatever
     * was added before, possibly nothing.
     */
    public ArrayDeque<String> getIPList() {
        String strConfigIPList = getConfigServerIP("");
        // The default list is used only when nothing is configured and ForbidLocalIp is not "1".
        // With the flag set and no configuration, the split below yields one empty token and the
        // result is an empty deque.
        strConfigIPList = TextUtils.isEmpty(strConfigIPList) && !isForbidLocalIp() ? getDefaultIPList() : strConfigIPList;
        ArrayDeque<String> listIPList = new ArrayDeque<String>();

        boolean isIPV6Support = DispatcherContext.getInstance().serverIPV6Enable();
        try {
            String[] ipLists = strConfigIPList.split(",");
            List<String> realList = new ArrayList<String>();
            if (ipLists != null && ipLists.length > 0) {
                for (int i=0; i< ipLists.length;i++) {
                    if (!TextUtils.isEmpty(ipLists[i])) {
                        String ip = ipLists[i].trim();
                        // A token containing "]:" is treated as a bracketed IPv6 address with a
                        // port and dropped while server IPv6 is disabled; for example "a:80,
                        // a:80,[::1]:80" becomes just "a:80".
                        if (!isIPV6Support && !TextUtils.isEmpty(ip) && ip.contains("]:")) {
                            continue;
                        }
                        // Duplicates are compared after trimming, so only the first occurrence is
                        // kept.
                        if (!TextUtils.isEmpty(ip) && !realList.contains(ip)) {
                            realList.add(ip);
                        }
                    }
                }
            }

            // Gives each call a random order; the IPv6 promotion runs afterwards, so the shuffle
            // cannot undo it.
            Collections.shuffle(realList);

            if (!realList.isEmpty()) {
                listIPList.addAll(realList);
            }

            if (isIPV6Support) {
                handlePreferIPV6(listIPList);
            }
        } catch (Exception e) {
            LogCatUtil.e("ConfigManager", "getIPList Exception", e);
        }
        return listIPList;
    }

    /**
     * When IPv6 is preferred, moves the first IPv6 entry found (by the "]:" marker) to the head;
     * the rest keep their shuffled order. With no IPv6 entry the deque is unchanged, and errors
     * are only printed.
     */
    private void handlePreferIPV6(ArrayDeque<String> arrayDeque) {
        try {
            if (DispatcherContext.getInstance().serverIPV6PreferEnable()) {
                if (arrayDeque != null && !arrayDeque.isEmpty()) {
                    Iterator<String> it = arrayDeque.iterator();
                    String ipv6 = "";
                    while(it.hasNext()) {
                        String s = it.next();
                        if (!TextUtils.isEmpty(s) && s.contains("]:")) {
                            ipv6 = s;
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(ipv6)) {
                        arrayDeque.remove(ipv6);
                        arrayDeque.addFirst(ipv6);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Non-PRD environments read IP_LIST; PRD reads SERVER_IP_List and falls back to defaultString
     * only while ForbidLocalIp is off. getIPList passes an empty default and applies the built-in
     * list itself.
     */
    private String getConfigServerIP(String defaultString) {
        String ipString = "";
        if (Environment.PRD != UBTMobileAgent.getInstance().getCurrentEnv()) {
            ipString = DispatcherContext.getInstance().getConfigString("IP_LIST", "");
        } else {
            ipString = DispatcherContext.getInstance().getConfigString("SERVER_IP_List", "");
            if (!isForbidLocalIp() && TextUtils.isEmpty(ipString)) {
                ipString = defaultString;
            }
        }
        return ipString;
    }

    /**
     * Only the exact string "1" counts as forbidden; a missing key reads as "0".
     */
    private boolean isForbidLocalIp() {
        return "1".equals(DispatcherContext.getInstance().getConfigString("ForbidLocalIp", "0"));
    }

    public String getHostName() {
        String strHostName = DispatcherContext.getInstance().getConfigString("TCP_HOST", "");
        return getFormattedHostName(strHostName);
    }

    /**
     * A configured TCP_HOST_IPV6 wins; otherwise the PRD or non-PRD IPv6 default applies, and an
     * empty result comes back as an empty string.
     */
    public String getIPV6HostName() {
        String ipv6HostName = DispatcherContext.getInstance().getConfigString("TCP_HOST_IPV6", "");
        if (TextUtils.isEmpty(ipv6HostName)) {
            ipv6HostName = Environment.PRD == UBTMobileAgent.getInstance().getCurrentEnv() ? DEFAULT_PRD_IPV6_HOSTNAME : DEFAULT_UAT_IPV6_HOSTNAME;
        }
        return TextUtils.isEmpty(ipv6HostName) ? "" : ipv6HostName;
    }

    //获取间隔时间
    public int getInterval(UBTPriorityType priorityType) {
        // High priority reads DISPATCH_PERIOD_REALTIME with default 100 and normal reads
        // DISPATCH_PERIOD with default 2000; any other priority type matches no case and gets 0.
        int dispatcher_period = 0;
        switch (priorityType) {
            case UBTPriorityHigh:
                dispatcher_period = DispatcherContext.getInstance().getConfigInt("DISPATCH_PERIOD_REALTIME", 100);
                break;
            case UBTPriorityNormal:
                dispatcher_period = DispatcherContext.getInstance().getConfigInt("DISPATCH_PERIOD", 2000);
                break;
        }
        return dispatcher_period;
    }

    //设置间隔时间
    public void setInterval(int interval, UBTPriorityType priorityType) {
        // Zero or negative intervals are ignored, as are priority types other than high and
        // normal. The value is stored as a string, e.g. 500 becomes "500" under the matching key.
        if (interval > 0) {
            switch (priorityType) {
                case UBTPriorityHigh:
                    DispatcherContext.getInstance().updateConfig("DISPATCH_PERIOD_REALTIME", String.valueOf(interval));
                    break;
                case UBTPriorityNormal:
                    DispatcherContext.getInstance().updateConfig("DISPATCH_PERIOD", String.valueOf(interval));
                    break;
            }
        }
    }


    //读取db一次读取的最大条数
    public int getMaxQueryCount() {
        return DispatcherContext.getInstance().getConfigInt("DISPATCH_DEQUEUE_SIZE", 400);
    }

    //获取请求最大包的大小，单位byte
    public int getMaxPacketLength() {
        // The default 2 * 200 * 1024 is 409600 bytes.
        return DispatcherContext.getInstance().getConfigInt("DISPATCH_PACKET_MAX_LENGTH", 2 * 200 * 1024);
    }

    //获取用户数据最大长度，单位byte
    public int getUserDataMaxLength() {
        return DispatcherContext.getInstance().getConfigInt("USER_MAX_LENGTH", 100 * 1024);
    }

    //获取不需要发送的数据类型
    public String getQueryExcludeTypes() {
        return DispatcherContext.getInstance().getConfigString("DISPATCH_EXCLUDE_TYPES", "");
    }

    // 数据库存储最大条数
    public int getDBCapacity(){
        return DispatcherContext.getInstance().getConfigInt("QUEUE_MAX_MESSAGE_SIZE", 10000);
    }

    // 数据库最大空间
    public int getDBMaxFileSize(){
       // The default 20 * 1024 * 1024 equals 20971520.
       return DispatcherContext.getInstance().getConfigInt("QUEUE_MAX_FILE_SIZE", 20 * 1024 * 1024);
    }


    //获取所有的配置信息
    public Map getConfigInfoForDev() {
        // Exceptions are printed and the map built so far is returned, so callers always get a
        // map, never null.
        Map configs = new HashMap();
        try {
            configs.put("vid", StringUtil.formatToUSString("%s (%s)", UBTMobileAgent.getInstance().getVid(), newSolutionRandom));
            if (DispatcherContext.getInstance().getAllConfig() != null) {
                // Config entries are copied after the vid entry, so a config key named "vid" would
                // replace it.
                configs.putAll(DispatcherContext.getInstance().getAllConfig());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configs;
    }

    public void setConfigForDevTest(Map<String, String> map) {
        // Null or empty maps are ignored; otherwise all entries go to DispatcherContext in one
        // update.
        if (map == null || map.isEmpty()) { return; }
        DispatcherContext.getInstance().updateConfig(map);
    }


}
