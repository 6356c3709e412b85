/*
 * Builds per-template folder paths from TagTemplateModel's root folder and a template id, and can
 * create the folder. The variants differ only in the trailing separator and in whether mkdirs
 * runs. The background and picture folders are the template folder itself.
 */
package com.ixsalia.print.selflabel.editor.util;

import android.content.Context;

import com.ixsalia.print.selflabel.model.TagTemplateModel;

import java.io.File;

/**
 * 每个标签模板的文件（模板 JSON、背景、图片、缩略图）放在模板根目录下以模板 id 命名的文件夹里。
 */
public final class TemplateDirectories {

    private TemplateDirectories() {
    }

    /**
     * 模板文件夹路径，不带结尾分隔符。
     */
    public static String getTemplateDirectory(String templateId, Context context) {
        // A new TagTemplateModel is built on each call; root /x/templates and id 42 give
        // /x/templates/42.
        return new TagTemplateModel(context).getTemplateDirectory() + File.separator + templateId;
    }

    /**
     * 模板文件夹路径，带结尾分隔符，直接拼文件名即可。
     */
    public static String getTemplateDir(String templateId, Context context) {
        return getTemplateDirectory(templateId, context) + File.separator;
    }

    /**
     * 模板文件夹路径（带结尾分隔符），create 为 true 时没有就建好。
     */
    public static String getDirectory(boolean create, String templateId, Context context) {
        String dir = getTemplateDir(templateId, context);
        if (create) {
            // The mkdirs result is ignored, so the path is returned even if the folder could not
            // be made. An existing folder is left as it is.
            new File(dir).mkdirs();
        }
        return dir;
    }

    /** 同 getDirectory */
    public static String directoryFor(boolean create, String templateId, Context context) {
        return getDirectory(create, templateId, context);
    }

    /** 同 getDirectory */
    public static String getPath(boolean create, String templateId, Context context) {
        return getDirectory(create, templateId, context);
    }

    /**
     * 放背景图的文件夹（模板文件夹，LabelView 从这里读背景），没有就建好。
     */
    public static String backgroundDirectory(String templateId, Context context) {
        return getDirectory(true, templateId, context);
    }

    /**
     * 放图片元素的文件夹（模板文件夹，BitmapItem 从这里读图片），没有就建好。
     */
    public static String picDirectory(String templateId, Context context) {
        return getDirectory(true, templateId, context);
    }
}
