/*
 * Stand-in for the business platform's message centre: a sent message is kept in the stand-in database's table
 * t_standin_message, which the runner prints after the operation.
 */
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.db.StandInDatabase;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Keeps the message; the id of the stored message. */
    public static Long sendMessage(MessageInfo message) {
        String userIds = message.getUserIds() == null ? ""
            : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
        StandInDatabase.update("INSERT INTO t_standin_message (ftitle, fcontent, fuserids, fentitynumber, fbizdataid, fcontenturl, ftag,"
            + " fnotifytype) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", message.getTitle(), message.getContent(), userIds, message.getEntityNumber(),
            message.getBizDataId(), message.getContentUrl(), message.getMessageTag() == null ? null : message.getMessageTag().toString(),
            message.getNotifyType());
        return ((Number) StandInDatabase.query("SELECT MAX(fid) AS fid FROM t_standin_message").get(0).get("fid")).longValue();
    }
}
