/*
 * Turns stored tracking messages into compressed, AES-encrypted protobuf packets and sends them to
 * the collector. Each send first tries the channel the dispatcher picks (TCP or HTTP) and falls
 * back to HTTP POST. send packs a batch through makeUBTPackageList, which halves the message range
 * until each encoded MobData fits the configured maximum packet length. Each package then goes
 * through compressAndEncrypt and makeTCPData, and sendIsSuccess turns the raw reply into a
 * ResponseDataModel. That outcome decides whether the stored messages are deleted or their retry
 * counts raised, and what SendStatusManager is told. directlySend sends the same way without
 * deleting or retrying stored messages, and on a successful reply handleResponse saves the
 * package's pv IDs and reports a changed client IP through the static lastClientIp shared by all
 * instances.
 */
package com.ctrip.ubt.mobilev2.upload;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTBusinessManager;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobile.bill.UBTEventStep;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Flag;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPackage;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.metric.worm.ClientIPModel;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobile.util.AESCipherUtil;
import com.ctrip.ubt.mobile.util.GzipUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.mobilev2.common.HttpErrorHandler;
import com.ctrip.ubt.mobilev2.common.ResponseDataModel;
import com.ctrip.ubt.mobilev2.common.SendChannels;
import com.ctrip.ubt.mobilev2.common.SendDataModel;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.protobuf.Exposure;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Malfunction;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.MobData;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 发送数据
 *
 */

public class SendDataUtils {

    private static final String LOG_TAG = "UBTMobileAgent-SendDataUtils";

    /**
     * Per-instance TCP connection: sendDataByChannel connects and sends through it,
     * directlySendMsg uses it for IPv6 sends to a given ip, and closeSocket tears down the socket
     * for an ip.
     */
    private TcpConnectorV2 tcpConnector;

    // The client IP the collector last reported, shared by all senders.
    private static String lastClientIp;

    public SendDataUtils() {
        this.tcpConnector =  new TcpConnectorV2();
    }

    /**
     * 发送打包好的Message数据
     */
    public boolean send(List<Message> messageList, UBTPriorityType ubtPriorityType) {

        // Reassigned for every package, so after the loop it holds only the last package's
        // outcome.
        ResponseDataModel responseDataModel = null;

        // Starts true and turns false only when a package fails on both the first channel and the
        // HTTP fallback; packages skipped for lack of data leave it unchanged.
        boolean sendSuccessResult = true;
        try {
            // An empty or null batch counts as a successful send, so callers see nothing left to
            // retry.
            if (messageList == null || messageList.isEmpty()) {
                return true;
            }

            // Both indexes are inclusive, so the whole list from 0 to size - 1 is packed, split
            // into several packages if it is too large.
            List<UBTPackage> ubtPackageList = makeUBTPackageList(messageList,
                    0,
                    messageList.size() - 1);

            if (ubtPackageList != null) {
                for (UBTPackage ubtPackage : ubtPackageList) {
                    boolean messageSendSuccess = true;

                    // A package not flagged OK is removed from the store for this priority instead
                    // of being sent or retried.
                    if (ubtPackage.getFlag() != Flag.OK) {
                        DBManager.deleteMessages(ubtPackage.getIds(), ubtPriorityType);
                        continue;
                    }

                    // The MobData is null when no message in the package produced a payload; such
                    // a package is skipped without deleting its messages or raising their retry
                    // counts.
                    MobData mobData = ubtPackage.getMobData();
                    byte[] data = null;
                    if (mobData != null) {
                        // compressAndEncrypt returns null when gzip or AES throws, which also
                        // skips the package.
                        data = compressAndEncrypt(mobData);
                    }
                    if (data != null) {
                        // Prefixes the 8-byte version and length header before either channel
                        // sends the bytes.
                        data = makeTCPData(data);
                        // First attempt goes over the channel chosen in sendDataByChannel; a
                        // missing or unparsable reply counts as failure here.
                        responseDataModel = sendIsSuccess(sendDataByChannel(data));
                        if (responseDataModel != null && responseDataModel.responseSuccess) {
                            messageSendSuccess = true;
                        } else {
                            messageSendSuccess = false;
                            // Fallback: sendDataByHttpPost only posts when useHttpPost is on,
                            // otherwise it returns a model with no reply, so the outcome stays
                            // failed.
                            responseDataModel = sendIsSuccess(sendDataByHttpPost(data));
                        }
                        // Counted before the store is changed, so it reflects how many messages in
                        // this package were on their first attempt.
                        long retryCountPackWithNoRetry = getNotRetryMsgCount(ubtPackage);

                        // Records the Send step for the raw messages, labelled "http" only when
                        // the final reply came over HTTP and "tcp" for any other channel.
                        UBTBillManager.getInstance().sendUBTDataHandleWithStep(ubtPackage.getRawMessageDataList(),
                                                                               responseDataModel.sendChannel == SendChannels.HTTP ? "http" : "tcp",
                                                                               UBTEventStep.UBTEventStepSend);

                        //数据发送成功，删除消息，并更新发送状态
                        if (responseDataModel != null && responseDataModel.responseSuccess) {
                            UBTBillManager.getInstance().sendUBTDataHandleWithStep(ubtPackage.getRawMessageDataList(),
                                                                                   responseDataModel.sendChannel != SendChannels.HTTP ? "tcp" : "http",
                                                                                   UBTEventStep.UBTEventStepSendAck);
                            // After a confirmed reply the outcome becomes the delete result; if
                            // deletion reports false, the check below raises the retry count of
                            // these still-stored messages.
                            messageSendSuccess = DBManager.deleteMessages(ubtPackage.getIds(), ubtPriorityType);
                            // Reports the package size (0 when it has no id list) and the
                            // first-attempt count to the per-priority send statistics.
                            SendStatusManager.getInstance()
                                             .updateSendSuccessStatus(ubtPriorityType,
                                                                      ubtPackage.getIds() != null
                                                                              ? ubtPackage.getIds().size()
                                                                              : 0,
                                                                      retryCountPackWithNoRetry);
                        } else {//数据发送失败，增加重试次数，更新发送状态
                            // Failed on both channels: each message in the package gets one more
                            // retry and the whole call will return false.
                            DBManager.increaseMessageRetryCount(ubtPackage.getIds(), ubtPriorityType);
                            sendSuccessResult = false;
                            SendStatusManager.getInstance()
                                             .updateSendFailStatus(ubtPriorityType, retryCountPackWithNoRetry);
                            // 重试次数已在上面增加，不再重复增加
                            messageSendSuccess = true;
                        }

                        // Only reachable with false when the server accepted the package but the
                        // store failed to delete it.
                        if (!messageSendSuccess) {
                            DBManager.increaseMessageRetryCount(ubtPackage.getIds(), ubtPriorityType);
                        }

                        // Saves pv IDs and checks the client IP only when the reply counted as
                        // success.
                        handleResponse(responseDataModel, ubtPackage);
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable ends the loop, so packages after the failing one are not tried; the
            // method returns the result reached so far.
            LogCatUtil.e(LOG_TAG, ubtPriorityType.toString() + " send messagelist error! list size is:" +
                    String.valueOf(messageList.size()), e);
        }
        return sendSuccessResult;
    }

    /**
     * 关闭socket
     */
    public void closeSocket(String ip) {
        if (tcpConnector != null) {
            tcpConnector.destroySocket(ip);
        }
    }

    /**
     * 直接发送制定的消息到服务端
     */
    public boolean directlySend(List<Message> messageList) {
        // An empty or null list returns true at once; the empty ip chosen below means the normal
        // channel selection is used.
        if (messageList == null || messageList.isEmpty()) {
            return true;
        }
        return directlySend(messageList, "");
    }

    /**
     * On the main thread the send is queued on UBTThreadPool and true is returned at once,
     * whatever the outcome; on any other thread it runs inline and returns the real result.
     */
    private boolean directlySend(final List<Message> messageList, final String ip) {
        if (messageList == null || messageList.isEmpty()) {
            return true;
        }
        if (UBTThreadPool.isMainThread()) {
            UBTThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    directlySendMsg(messageList, ip);
                }
            });
            return true;
        } else {
            return directlySendMsg(messageList, ip);
        }
    }

    /**
     * Same packing and sending as send, but it never deletes messages, raises retry counts or
     * updates SendStatusManager; it only records bill steps and handles the reply.
     */
    private boolean directlySendMsg(List<Message> messageList, String ip) {

        // Turns false once any package's first attempt fails, even if the HTTP fallback then
        // succeeds.
        boolean isSuccess = true;
        try {
            if (messageList == null || messageList.isEmpty()) {
                return true;
            }
            List<UBTPackage> ubtPackageList = makeUBTPackageList(messageList,
                    0,
                    messageList.size() - 1);

            ResponseDataModel responseDataModel = null;
            if (ubtPackageList != null) {
                for (UBTPackage ubtPackage : ubtPackageList) {
                    // Packages not flagged OK are passed over without any action.
                    if (ubtPackage.getFlag() == Flag.OK) {
                        // 封装消息体
                        MobData mobData = ubtPackage.getMobData();
                        // 压缩&加密
                        byte[] data = null;
                        if (mobData != null) {
                            data = compressAndEncrypt(mobData);
                        }
                        if (data != null) {
                            data = makeTCPData(data);
                            // Only the IPv6 branch fills this model; the other branch gets its own
                            // model from sendDataByChannel.
                            SendDataModel sendDataModel = new SendDataModel(data);

                            // An empty ip uses the dispatcher's channel choice; any other value
                            // sends over IPv6 TCP straight to that ip.
                            if (TextUtils.isEmpty(ip)) {
                                responseDataModel = sendIsSuccess(sendDataByChannel(data));
                            } else {
                                // sendIsSuccess branches only on TCP and HTTP, so for this channel
                                // the reply counts as success only in v1 mode, where any non-empty
                                // reply succeeds, and no client IP is read from it.
                                sendDataModel.sendChannel = SendChannels.TCP_IPV6;
                                sendDataModel.responseData = tcpConnector.sendTCPDataByIpv6(data, ip);
                                responseDataModel = sendIsSuccess(sendDataModel);
                            }

                            // A first attempt with no usable reply marks the whole call
                            // unsuccessful before retrying the package over HTTP POST.
                            if (responseDataModel == null || !responseDataModel.responseSuccess) {
                                isSuccess = false;
                                responseDataModel = sendIsSuccess(sendDataByHttpPost(data));
                            }

                            UBTBillManager.getInstance().sendUBTDataHandleWithStep(ubtPackage.getRawMessageDataList(),
                                                                                   responseDataModel.sendChannel == SendChannels.HTTP ? "http" : "tcp",
                                                                                   UBTEventStep.UBTEventStepSend);

                            //数据发送成功
                            if (responseDataModel != null && responseDataModel.responseSuccess) {
                                UBTBillManager.getInstance().sendUBTDataHandleWithStep(ubtPackage.getRawMessageDataList(),
                                                                                       responseDataModel.sendChannel != SendChannels.HTTP ? "tcp" : "http",
                                                                                       UBTEventStep.UBTEventStepSendAck);
                            }
                            // The pv IDs are saved and the client IP checked only when the last
                            // attempt succeeded.
                            handleResponse(responseDataModel, ubtPackage);
                        }
                    }
                }
                return isSuccess;
            }
        } catch (Throwable e) {
            // Any throwable while packing or sending is logged and the result reached so far is
            // returned.
            LogCatUtil.e(LOG_TAG, "directlySend send messagelist error! list size is:" +
                    String.valueOf(messageList.size()), e);
        }
        return isSuccess;
    }

    /**
     * 将startIndex到endIndex之间的Message打包为UBTPackage, 超过最大包长时二分拆分
     */
    private List<UBTPackage> makeUBTPackageList(List<Message> messageList,
                                         int startIndex, int endIndex) {
        // Returns null only for a null or empty list; an empty index range yields an empty list
        // instead.
        if (messageList == null || messageList.isEmpty()) {
            return null;
        }
        List<UBTPackage> ubtPackageList = new ArrayList<UBTPackage>();
        if (startIndex > endIndex) {
            return ubtPackageList;
        }
        // The range is packed in one go first and only split when the encoded result is too long.
        UBTPackage ubtPackage = makeUBTMobData(messageList,
                startIndex,
                endIndex);

        // Only packages flagged OK are kept; a FAIL package is replaced by the packages from its
        // two halves.
        if (ubtPackage != null) {
            if (ubtPackage.getFlag() == Flag.FAIL) {
                // Halves the range with integer division, e.g. 0..9 splits into 0..4 and 5..9,
                // then 0..4 into 0..2 and 3..4, until each part fits or holds one message.
                int middleIndex = (startIndex + endIndex) / 2;
                List<UBTPackage> leftUBTPackages = makeUBTPackageList(
                        messageList, startIndex, middleIndex);
                List<UBTPackage> rightUBTPackages = makeUBTPackageList(
                        messageList, middleIndex + 1, endIndex);
                // Left half first keeps the packages in the messages' original order; each level
                // rebuilds and re-encodes the payloads of its range.
                ubtPackageList.addAll(leftUBTPackages);
                ubtPackageList.addAll(rightUBTPackages);
            } else if (ubtPackage.getFlag() == Flag.OK) {
                ubtPackageList.add(ubtPackage);
            }
        }

        return ubtPackageList;
    }

    /**
     * 用startIndex及endIndex封装Message数据到MobData
     */
    private UBTPackage makeUBTMobData(List<Message> messageList,
            int startIndex, int endIndex) {
        // An empty range yields no package, which makeUBTPackageList then leaves out.
        if (startIndex > endIndex) {
            return null;
        }
        UBTPackage ubtPackage = new UBTPackage();
        List<Payload> payloads = new ArrayList<Payload>(messageList.size());
        // Both ends are inclusive; ids, pv IDs, retry counts and raw messages are collected in the
        // same order as the payloads.
        for (int i = startIndex; i <= endIndex; i++) {
            Message message = messageList.get(i);
            Payload payload = addInfoInPayload(message);
            // A message whose payload cannot be built is left out of the package completely, so
            // its id is neither deleted nor retried with this package.
            if (payload != null) {
                payloads.add(payload);
                ubtPackage.addId(message.getId());
                // Non-page-view messages contribute -1 here.
                ubtPackage.addPvID(getPvIDFromMessage(message));
                ubtPackage.addRetryTimes(message.getRetry());
                ubtPackage.addRawMessageData(message);
            }
        }

        MobData mobData = null;
        // With no payloads the MobData stays null; the package is still flagged OK below but
        // carries no data.
        if (!payloads.isEmpty()) {
            mobData = makeMobData(payloads);
        }

        // The limit is checked against the plain protobuf encoding, before gzip and AES.
        int lengthLimit = ConfigManager.getInstance().getMaxPacketLength();
        if (mobData != null && mobData.encode().length > lengthLimit) {
            if (startIndex == endIndex) {
                // 单条消息超长时无法再拆分, 仍然发送
                ubtPackage.setFlag(Flag.OK);
                ubtPackage.setMobData(mobData);
            } else {
                // 清空无效数据，接下来很可能会进入二分发送逻辑
                ubtPackage.setFlag(Flag.FAIL);
                ubtPackage.clearIds();
                ubtPackage.clearPvID();
                ubtPackage.clearRetryTimesList();
                ubtPackage.clearRawMessageList();
            }
        } else {
            // Also reached with a null MobData when no message produced a payload.
            ubtPackage.setFlag(Flag.OK);
            ubtPackage.setMobData(mobData);
        }

        return ubtPackage;
    }

    /**
     * Creates payload from the message's sub pack.
     *
     * @param message message holding a sub pack
     * @return payload or null if failed
     */
    private static Payload makePayloadFromSubPack(Message message) {
        // Used when a message has no stored Payload and its ext value is not 1: the sub pack list
        // chosen by the type id supplies the event, and only its first element is used.
        if (message == null) return null;

        // The message's store id becomes the event's sequence number.
        long sequence = message.getId();
        int itemType = message.getTypeId();
        int retryTimes = message.getRetry();

        com.ctrip.ubt.protobuf.Package.SubPack subPack = message.getSubPack();
        if (subPack == null) {
            return null;
        }

        List<MapFieldEntry> payloadAgentList = new ArrayList<>();
        // These agent entries come first, followed by any from the sub pack's common section;
        // there are fewer of them than addInfoInPayload adds.
        MapFieldEntry retryTimesCount = new MapFieldEntry("retry_times", String.valueOf(retryTimes));
        MapFieldEntry procedureUpgradeValue = new MapFieldEntry("procedure_upgrade", String.valueOf(true));
        MapFieldEntry pageIdRelation = new MapFieldEntry("pageid_relation", UBTInitiator.getInstance().getPageIDRelationStatus());
        payloadAgentList.add(retryTimesCount);
        payloadAgentList.add(procedureUpgradeValue);
        payloadAgentList.add(pageIdRelation);

        Payload.PayloadMeta.Builder payloadBuilder = new Payload.PayloadMeta.Builder();
        // Without a common section the meta gets only the agent list, leaving appid, vid, cid and
        // custvars unset.
        if (subPack.common != null) {
            payloadAgentList.addAll(subPack.common.agent);

            payloadBuilder.appid = subPack.common.appid;
            payloadBuilder.vid = subPack.common.vid;
            payloadBuilder.cid = subPack.common.cid;
            payloadBuilder.custvars = subPack.common.custvars;
        }
        payloadBuilder.agent = payloadAgentList;

        Payload.Builder builder;

        // add sequence to sub pack
        switch (itemType) {
            case 0:
                if (subPack.pv.size() >= 1) {
                    // A null first element, like an empty list, leads to the break and a null
                    // result.
                    PageView.Builder subBuilder = subPack.pv.get(0) == null ? null : subPack.pv.get(0).newBuilder();
                    if (subBuilder != null) {
                        // The sequence is set on a copy built from the original event, so the
                        // stored message is left as it was.
                        subBuilder.sequence(sequence);
                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .pv(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 1:
                if (subPack.action.size() >= 1) {
                    UserAction.Builder subBuilder = subPack.action.get(0) == null ? null : subPack.action.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .action(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 2:
                if (subPack.metric.size() >= 1) {
                    UserMetric.Builder subBuilder = subPack.metric.get(0) == null ? null : subPack.metric.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .metric(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 3:
                if (subPack.trace.size() >= 1) {
                    UserTrace.Builder subBuilder = subPack.trace.get(0) == null ? null : subPack.trace.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .trace(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 4:
                if (subPack.monitor.size() >= 1) {
                    Monitor.Builder subBuilder = subPack.monitor.get(0) == null ? null : subPack.monitor.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .monitor(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 5:
                if (subPack.hybrid.size() >= 1) {
                    Hybrid.Builder subBuilder = subPack.hybrid.get(0) == null ? null : subPack.hybrid.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .hybrid(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 6:
                if (subPack.malfunction.size() >= 1) {
                    Malfunction.Builder subBuilder = subPack.malfunction.get(0) == null ? null : subPack.malfunction.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .malfunction(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            case 7:
                if (subPack.privateTrace.size() >= 1) {
                    UserTrace.Builder subBuilder = subPack.privateTrace.get(0) == null ? null : subPack.privateTrace.get(0).newBuilder();
                    if (subBuilder != null) {
                        subBuilder.sequence(sequence);

                        builder = new Payload.Builder()
                                .payload_meta(payloadBuilder.build())
                                .privateTrace(subBuilder.build());
                        return builder.build();
                    }
                }
                break;
            default:
                break;
        }

        // Reached for an unknown type id or when the matching list is empty or starts with null.
        return null;
    }

    /**
     * 向Message中的payload添加额外信息, 返回封装好额外信息的payload
     */
    private static Payload addInfoInPayload(Message message) {
        // Returns null for a null message, and also for one without a Payload whose ext value is
        // 1.
        if (message == null) return null;

        long sequence = message.getId();
        int itemType = message.getTypeId();
        int retryTimes = message.getRetry();
        Payload payload = message.getPayload();
        // Messages without a Payload and with ext other than 1 are rebuilt from their sub pack
        // instead.
        if (payload == null && message.getExt() != 1) {
            return makePayloadFromSubPack(message);
        }
        if (payload == null) return null;

        // Agent order is retry_times, procedure_upgrade, launchId, pageid_relation, delFailCount,
        // parseResponse, then the payload's own entries; a message retried twice sends
        // "retry_times" = "2".
        List<MapFieldEntry> payloadAgentList = new ArrayList<>();
        MapFieldEntry retryTimesCount = new MapFieldEntry("retry_times", String.valueOf(retryTimes));
        MapFieldEntry procedureUpgradeValue = new MapFieldEntry("procedure_upgrade", String.valueOf(true));
        MapFieldEntry pageIdRelation = new MapFieldEntry("pageid_relation", UBTInitiator.getInstance().getPageIDRelationStatus());
        MapFieldEntry launchId = new MapFieldEntry("launchId", String.valueOf(WriteSequence.getLaunchId()));
        payloadAgentList.add(retryTimesCount);
        payloadAgentList.add(procedureUpgradeValue);
        payloadAgentList.add(launchId);
        payloadAgentList.add(pageIdRelation);

        // Reports how often store deletions have failed, read fresh for every message packed.
        long delFailTimes = DBManager.getDeleteFailTimes();
        MapFieldEntry delFailCount = new MapFieldEntry("delFailCount", String.valueOf(delFailTimes));
        // "1" when reply parsing is on, the same switch that makes sendIsSuccess use its v2 rules.
        MapFieldEntry parseResponse = new MapFieldEntry("parseResponse",DispatcherContext.getInstance().openResponseParse() ? "1": "0");
        payloadAgentList.add(delFailCount);
        payloadAgentList.add(parseResponse);

        if (payload != null) {
            if (payload.payload_meta != null) {
                payloadAgentList.addAll(payload.payload_meta.agent);
            }
        }

        // Starting from the existing meta keeps its other fields; only the agent list is replaced
        // by the merged one.
        Payload.PayloadMeta.Builder payloadBuilder = new Payload.PayloadMeta.Builder();
        if (payload.payload_meta != null) {
            payloadBuilder = payload.payload_meta.newBuilder();
        }
        payloadBuilder.agent(payloadAgentList);

        Payload.Builder builder;

        // add sequence to sub pack
        switch (itemType) {
            case 0:
                if (payload.pv != null) {
                    PageView.Builder subBuilder = payload.pv.newBuilder();
                    subBuilder.sequence(sequence);
                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .pv(subBuilder.build());
                    return builder.build();
                }
                break;
            case 1:
                if (payload.action != null) {
                    UserAction.Builder subBuilder = payload.action.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .action(subBuilder.build());
                    return builder.build();
                }
                break;
            case 2:
                if (payload.metric != null) {
                    UserMetric.Builder subBuilder = payload.metric.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .metric(subBuilder.build());
                    return builder.build();
                }
                break;
            case 3:
                if (payload.trace != null) {
                    UserTrace.Builder subBuilder = payload.trace.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .trace(subBuilder.build());
                    return builder.build();
                }
                break;
            case 4:
                if (payload.monitor != null) {
                    Monitor.Builder subBuilder = payload.monitor.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .monitor(subBuilder.build());
                    return builder.build();
                }
                break;
            case 5:
                if (payload.hybrid != null) {
                    Hybrid.Builder subBuilder = payload.hybrid.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .hybrid(subBuilder.build());
                    return builder.build();
                }
                break;
            case 6:
                if (payload.malfunction != null) {
                    Malfunction.Builder subBuilder = payload.malfunction.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .malfunction(subBuilder.build());
                    return builder.build();
                }
                break;
            case 7:
                if (payload.privateTrace != null) {
                    UserTrace.Builder subBuilder = payload.privateTrace.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .privateTrace(subBuilder.build());
                    return builder.build();
                }
                break;
            // Exposure events exist only on the Payload path.
            case 8:
                if (payload.exposure != null) {
                    Exposure.Builder subBuilder = payload.exposure.newBuilder();
                    subBuilder.sequence(sequence);

                    builder = new Payload.Builder()
                            .payload_meta(payloadBuilder.build())
                            .exposure(subBuilder.build());
                    return builder.build();
                }
            default:
                break;
        }

        return null;
    }

    /**
     * 封装ubtPayload列表为一个mobData待压缩、加密处理
     *
     * @param ubtPayloads 封装的ubtPayload列表
     * @return 封装好的mobData
     */
    private MobData makeMobData(List<Payload> ubtPayloads) {
        // Returns null for a null or empty list; callers only pass non-empty lists.
        MobData mobData = null;

        if (ubtPayloads != null && ubtPayloads.size() > 0) {
            MobData.Builder mobDataBuilder = new MobData.Builder();

            MobData.Header header;
            MobData.Header.Builder headerBuilder = new MobData.Header.Builder();
            headerBuilder.type(2);
            // Math.random() is in [0, 1), so after scaling, truncation and +1 the serial number
            // lies in 1..1000000; a draw of 0.4567891 gives 456790.
            long identify = (long) (Math.random() * 1000000) + 1;
            headerBuilder.serialno(identify);
            headerBuilder.vid(UBTMobileAgent.getInstance().vid);
            // The send timestamp is taken at packing time, so a package rebuilt after a split gets
            // a new timestamp and serial number.
            headerBuilder.sendts(System.currentTimeMillis());
            header = headerBuilder.build();
            mobDataBuilder.header(header);

            mobDataBuilder.payloads(ubtPayloads);
            mobData = mobDataBuilder.build();
        }
        return mobData;
    }

    /**
     * 发送一个UBTPacket数据包
     */
    private SendDataModel sendDataByChannel(byte[] data) {
        // Returns null for null or empty data; sendIsSuccess then reports no success.
        if (data == null || data.length < 1) {
            return null;
        }

        SendDataModel sendDataModel = new SendDataModel(data);
        // HTTP is used when the dispatcher forces TCP traffic to HTTP, or when HTTP POST is
        // enabled and HTTPPostSendData's switch is open; otherwise TCP.
        if (DispatcherContext.getInstance().switchTcpToHttp() ||
                (DispatcherContext.getInstance().useHttpPost() && HTTPPostSendData.getInstance().isSwitchOpenHttpPost())) {
            sendDataModel.sendChannel = SendChannels.HTTP;
            // The model returned by httpPostSend replaces the local one and carries the reply.
            sendDataModel = HTTPPostSendData.getInstance().httpPostSend(sendDataModel);
        } else {
            sendDataModel.sendChannel = SendChannels.TCP;
            // If the connection fails the reply stays null, which sendIsSuccess treats as failure,
            // so the caller falls back to HTTP POST.
            boolean connectSuccess = tcpConnector.tcpConnect();
            if (connectSuccess) {
                byte[] responseData = tcpConnector.sendData(data);
                sendDataModel.responseData = responseData;
            }
            LogCatUtil.d(LOG_TAG, String.valueOf(sendDataModel.sendChannel) + "connected? "   + connectSuccess );
        }

        // Logs -1 when no reply arrived.
        LogCatUtil.d(LOG_TAG, String.valueOf(sendDataModel.sendChannel) + " send all message, responseData length:" +
                (sendDataModel.responseData == null ? -1 : sendDataModel.responseData.length));

        return sendDataModel;
    }

    /**
     * 发送一个UBTPacket数据包
     */
    private SendDataModel sendDataByHttpPost(byte[] data) {
        // Returns null for null or empty data, which sendIsSuccess treats as failure.
        if (data == null || data.length < 1) {
            return null;
        }

        SendDataModel sendDataModel = new SendDataModel(data);
        // When HTTP POST is off nothing is sent and the model is returned with no channel and no
        // reply.
        if (DispatcherContext.getInstance().useHttpPost()) {
            sendDataModel.sendChannel = SendChannels.HTTP;
            sendDataModel = HTTPPostSendData.getInstance().httpPostSend(sendDataModel);
        }

        LogCatUtil.d(LOG_TAG, "http post send all message, responseData length:" +
                (sendDataModel.responseData == null ? -1 : sendDataModel.responseData.length));

        return sendDataModel;
    }

    /**
     * 获取messsage中记录的pvID
     */
    private static long getPvIDFromMessage(Message message) {
        // Starts at -1, which stays the result unless the message is a page view with a stored
        // Payload; sub pack messages always give -1.
        long pvID = -1;
        if (message != null) {
            int itemType = message.getTypeId();
            Payload payload = message.getPayload();
            if (payload != null && itemType == 0 && payload.pv != null) {
                pvID = payload.pv.pvid;
            }
        }
        return pvID;
    }

    /**
     * 将pvIDList的string形式保存为一个配置项
     */
    private static void saveLatestSuccessPvIdList(UBTPackage ubtPackage) {
        // Nothing is written when the package has no pv ID string.
        if (ubtPackage == null
                || TextUtils.isEmpty(ubtPackage.getPvIDListStr())) {
            return;
        }
        // Stores the pv ID string of the last accepted package together with the time it was
        // saved, in milliseconds.
        ConfigService.updateSettings(DispatcherContext.getInstance().getContext(),
                "latest_success_pvid",
                ubtPackage.getPvIDListStr());
        ConfigService.updateSettings(DispatcherContext.getInstance().getContext(),
                "latest_success_pv_ts",
                String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Counts messages whose retry count is zero or below, i.e. sent for the first time: retry
     * counts [0, 2, 0] give 2.
     */
    private static long getNotRetryMsgCount(UBTPackage ubtPackage) {
        long notRetryCount = 0;
        if (ubtPackage == null || ubtPackage.getRetryTimesList() == null) {
            return notRetryCount;
        }

        // An exception while reading the list is logged and the count reached so far is returned.
        try {
            List<Integer> retryTimesList = ubtPackage.getRetryTimesList();
            for (int i = 0; i < retryTimesList.size(); i++) {
                if (retryTimesList.get(i) <= 0) {
                    notRetryCount++;
                }
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "getNotRetryMsgCount exception", e);
        }

        return notRetryCount;
    }

    /**
     * 压缩并用AES加密MobData
     */
    private byte[] compressAndEncrypt(MobData mobData) {
        // Returns null when mobData is null or compression or encryption throws; callers then skip
        // the package.
        byte[] encryptedData = null;
        try {
            if (mobData != null) {
                long encryptStartTs = System.currentTimeMillis();
                // 将MobData Protobuf对象压缩，然后加密
                byte[] gzippedData = GzipUtil.gZipCompress(mobData
                        .encode());
                // Compression runs before encryption because encrypted bytes do not compress; the
                // receiver must decrypt first and then gunzip.
                encryptedData = AESCipherUtil.encrypt(gzippedData);
                LogCatUtil.d(LOG_TAG, "makeMobData compress and encipher cost:" + (System.currentTimeMillis() - encryptStartTs));
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "makeMobData compress or encrypt error!" + SystemUtil.getStackTrace(e));
        }
        return encryptedData;
    }

    /**
     * 用协议版本号和数据长度组成的头封装数据
     */
    private byte[] makeTCPData(byte[] data) {
        // Frame layout: a 4-byte version field holding 3, a 4-byte field holding the length of the
        // encrypted data, then the data; 100 bytes of data give a 108-byte frame.
        byte[] versionBytes = new byte[4];
        byte[] dataLengthBytes = new byte[4];

        NumberUtil.encodeBigEndian(3, versionBytes, 0);
        NumberUtil.encodeBigEndian(data.length, dataLengthBytes, 0);

        byte[] addVersionBytes = NumberUtil.byteMerge(versionBytes, dataLengthBytes);
        return NumberUtil.byteMerge(addVersionBytes, data);
    }

    /**
     * Only a reply counted as success saves the pv IDs and may notify a client IP change.
     */
    private void handleResponse(ResponseDataModel responseDataModel, UBTPackage ubtPackage) {
        if (responseDataModel != null && responseDataModel.responseSuccess) {
            saveLatestSuccessPvIdList(ubtPackage);
            notifyClientIPChange(responseDataModel.httpResponseClientIp);
        }
    }

    /**
     * Tells the app's client-IP listener the IP the collector saw, when it differs from the last one.
     */
    private static synchronized void notifyClientIPChange(String clientIp) {
        // Synchronized and static because lastClientIp is shared by all instances; an empty or
        // repeated IP is ignored, so replies reporting A, A, B notify twice.
        if (TextUtils.isEmpty(clientIp) || clientIp.equals(lastClientIp)) {
            return;
        }
        lastClientIp = clientIp;
        // The listener receives a one-element list holding the IP and the current time in
        // milliseconds.
        UBTBusinessManager.getInstance().triggerClientIPChangeAction(
                Collections.singletonList(new ClientIPModel(clientIp, System.currentTimeMillis())));
    }

    /**
     * Two rule sets: with reply parsing on (v2) a TCP reply must decode as MobData and an HTTP
     * reply must be JSON with status 0; with it off (v1) any non-empty reply succeeds. A null
     * model or empty reply never sets success.
     */
    private ResponseDataModel sendIsSuccess(SendDataModel sendDataModel) {
        ResponseDataModel responseDataModel = new ResponseDataModel();
        if (DispatcherContext.getInstance().openResponseParse()) {
            responseDataModel.responseVersion = "v2";
            if (sendDataModel != null && sendDataModel.responseData != null && sendDataModel.responseData.length > 0) {
                // Only TCP and HTTP are handled; replies on any other channel leave sendChannel
                // unset and success not set in this mode.
                if (sendDataModel.sendChannel == SendChannels.TCP) {
                    try {
                        responseDataModel.sendChannel = SendChannels.TCP;
                        // The TCP reply is itself a MobData whose header may carry the client IP
                        // the collector saw.
                        MobData mobData = MobData.ADAPTER.decode(sendDataModel.responseData);
                        if (mobData != null) {
                            responseDataModel.responseSuccess = true;
                            if (mobData.header != null) {
                                responseDataModel.httpResponseClientIp = mobData.header.clientIp;
                            }
                        }
                    } catch (Exception e) {
                        // A reply that does not decode is reported with code -205 and stays a
                        // failure.
                        HttpErrorHandler.getInstance().httpErrorCollect("-205", "header parse error", "parse tcp response error:" + e.getMessage());
                        LogCatUtil.e(LOG_TAG, "convertResponseCode error!", e);
                    }
                } else if (sendDataModel.sendChannel == SendChannels.HTTP) {
                    responseDataModel.sendChannel = SendChannels.HTTP;
                    responseDataModel.httpResponseClientIp = sendDataModel.httpResponseClientIp;
                    try {
                        // Decoding as UTF-8 can throw; like bad JSON, that is logged and leaves
                        // the send failed.
                        String responseStr = new String(sendDataModel.responseData, "UTF-8");
                        if (!TextUtils.isEmpty(responseStr)) {
                            JSONObject responseObj = new JSONObject(responseStr);
                            // A missing status counts as failure; {"status":0} succeeds,
                            // {"status":1} does not.
                            if (responseObj.has("status")) {
                                int status = responseObj.optInt("status");
                                if (status == 0) {
                                    responseDataModel.responseSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogCatUtil.e(LOG_TAG, "http post parse response error!", e);
                    }
                }
            }
        } else {
            responseDataModel.responseVersion = "v1";
            if (sendDataModel != null && sendDataModel.responseData != null && sendDataModel.responseData.length > 0) {
                // Success is set before any decoding, so in v1 a TCP reply that fails to decode
                // still counts as accepted.
                responseDataModel.responseSuccess = true;
                if (sendDataModel.sendChannel == SendChannels.TCP) {
                    try {
                        responseDataModel.sendChannel = SendChannels.TCP;
                        MobData mobData = MobData.ADAPTER.decode(sendDataModel.responseData);
                        if (mobData != null) {
                            if (mobData.header != null) {
                                responseDataModel.httpResponseClientIp = mobData.header.clientIp;
                            }
                        }
                    } catch (Exception e) {
                        HttpErrorHandler.getInstance().httpErrorCollect("-205", "header parse error", "parse tcp response info error:" + e.getMessage());
                        LogCatUtil.e(LOG_TAG, "convertResponseCode error!", e);
                    }
                } else if (sendDataModel.sendChannel == SendChannels.HTTP) {
                    responseDataModel.sendChannel = SendChannels.HTTP;
                    // For HTTP the client IP is the one HTTPPostSendData put on the send model.
                    responseDataModel.httpResponseClientIp = sendDataModel.httpResponseClientIp;
                }
            }
        }
        LogCatUtil.d(LOG_TAG, "response sendSuccess is:" + responseDataModel.toString());
        return responseDataModel;
    }
}
