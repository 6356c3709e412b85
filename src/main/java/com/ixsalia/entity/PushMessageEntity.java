package com.ixsalia.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageEntity {
    private Long id;
    private String type;
    private String header;
    private String content;
    private String url;

    private PushMessageEntity() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHeader() {
        return header;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Needs a non-null type, which holds after any parseJson call. "01" gives 0; any other value,
     * including an empty one, gives 1.
     */
    public Integer getTypeCode() {
        if (type.startsWith("0")) {
            return 0;
        } else {
            return 1;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * If the text is not valid JSON, the error is only printed and the entity comes back as if
     * every key were absent: the id is 0 and the strings are "".
     */
    public static PushMessageEntity parseJson(String json) {
        PushMessageEntity messageEntity = new PushMessageEntity();
        try {
            JSONObject object = new JSONObject(json);
            // Absent keys do not fail: the id becomes 0 and the strings become "".
            messageEntity.setId(object.optLong("id"));
            messageEntity.setUrl(object.optString("url"));
            messageEntity.setHeader(object.optString("header"));
            messageEntity.setContent(object.optString("content"));
            messageEntity.setType(object.optString("type", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            messageEntity.setId(0L);
            messageEntity.setUrl("");
            messageEntity.setHeader("");
            messageEntity.setContent("");
            messageEntity.setType("");
        }
        return messageEntity;
    }

    /**
     * Turns every "<br>" into a line break: "a<br>b<br>c" becomes "a", "b" and "c" on three lines.
     * Content must be non-null.
     */
    public String getContent() {
        if (content.contains("<br>")) {
            return content.replace("<br>", "\n");
        } else {
            return content;
        }
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Long getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 消息类型：0 公告，1 活动，2 其它；类型文本不是数字时为 {@link #getTypeCode()}
     */
    public Integer getType() {
        try {
            return Integer.parseInt(type.trim());
        } catch (RuntimeException e) {
            return getTypeCode();
        }
    }

    /**
     * 消息标题，同 {@link #getHeader()}
     */
    public String getTitle() {
        return header;
    }

    /**
     * 同 {@link #parseJson(String)}
     */
    public static PushMessageEntity fromJson(String json) {
        return parseJson(json);
    }
}
