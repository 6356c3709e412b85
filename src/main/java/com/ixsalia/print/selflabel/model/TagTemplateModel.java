/*
 * Reads, looks up, saves and deletes label templates stored as JSON files ending in .tagTemplate
 * on external storage. Each read path first calls ensureTemplateDirectory, which on first use
 * creates the directory and unpacks the bundled tagTemplate.zip asset into it. It then scans every
 * matching file and parses each one into a TagTemplateEntity. When an entity is wrapped in a
 * TagTemplateItem, ids found in builtInTemplateIds get type 0 and all others get type 1. Saving
 * and deleting do not scan; they resolve a per-template directory through TemplateDirectories.
 */
package com.ixsalia.print.selflabel.model;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.TemplateFileCopier;
import com.ixsalia.util.common.JsonUtil;
import com.ixsalia.util.file.ZipFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TagTemplateModel {
    // Sorted ascending for binary search; index 0 is the fallback default template
    public static final long[] builtInTemplateIds = {1554967047554L, 1554970091187L, 1554970259170L};
    /**
     * Used to read the directory name resource, open the bundled asset archive and resolve
     * per-template directories.
     */
    private Context context;

    public TagTemplateModel(Context context) {
        this.context = context;
    }

    /**
     * Returns items in file-scan order. If a built-in id is seen a second time, the earlier item
     * is removed and the later file is added with type 1 instead of 0. For example, two files that
     * both carry builtInTemplateIds[1] yield a single item of type 1. Duplicates of non-built-in
     * ids are all kept. An IOException stops the scan, but the items gathered so far are still
     * returned.
     */
    public List<TagTemplateItem> getTemplateList() {
        List<TagTemplateItem> data = new ArrayList<>();
        File templateDir = ensureTemplateDirectory();

        List<File> filePathList = new ArrayList<>();
        TemplateFileCopier.collectFiles(templateDir, filePathList, ".tagTemplate");
        try {
            for (File f : filePathList) {
                String str = TemplateFileCopier.readFile(f.getAbsolutePath());
                if (!TextUtils.isEmpty(str)) {
                    TagTemplateEntity entity;
                    entity = JsonUtil.fromJson(str, TagTemplateEntity.class);
                    boolean isBuiltIn = Arrays.binarySearch(builtInTemplateIds, entity.tagTemplateID) >= 0;
                    Log.i("TagTemBusinessModel", "getTagTemplateList ==" + isBuiltIn);
                    int templateType = !isBuiltIn ? 1 : 0;
                    if (isBuiltIn) {
                        final TagTemplateItem existingItem = CollectionUtil.findFirst(data, item -> item.entity.tagTemplateID == entity.tagTemplateID);
                        if (existingItem != null) {
                            data.remove(existingItem);
                            templateType = 1;
                        }
                    }
                    data.add(new TagTemplateItem(templateType, entity));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    @NonNull
    private File ensureTemplateDirectory() {
        String directory = getTemplateDirectory();
        File templateDir = new File(directory);
        if (!templateDir.exists()) {
            if (templateDir.mkdirs()) {
                try {
                    ZipFileUtil.INSTANCE.unzip(templateDir.getAbsolutePath(), context.getAssets().open("tagTemplate.zip"));
                    LQKConfiguration.getInstance().setDefaultTagTemplateId(builtInTemplateIds[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                    TemplateFileCopier.deleteDirectory(templateDir);
                }
            }
        }
        return templateDir;
    }

    /**
     * Builds the external storage root, then the directory name from
     * R.string.pos_tag_template_directory, then a fixed 2.1 subdirectory.
     */
    public String getTemplateDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + context.getString(R.string.pos_tag_template_directory)
                + File.separator + "2.1";
    }

    /**
     * Scans every file and keeps the last one whose id equals tagTemplateID, plus the last one
     * with builtInTemplateIds[0] as a fallback. A match always wins. Without a match, the fallback
     * is returned only when useDefaultTemplate is true; otherwise the result is null. When
     * tagTemplateID is itself builtInTemplateIds[0], the else-if means that file fills only
     * findItem. The fallback always has type 0, because its id is in the built-in list.
     */
    public TagTemplateItem findTemplate(long tagTemplateID, boolean useDefaultTemplate) {
        File templateDir = ensureTemplateDirectory();

        List<File> filePathList = new ArrayList<>();
        TemplateFileCopier.collectFiles(templateDir, filePathList, ".tagTemplate");
        TagTemplateEntity entity;
        TagTemplateItem builtInItem = null;
        TagTemplateItem findItem = null;
        try {
            for (File f : filePathList) {
                String str = TemplateFileCopier.readFile(f.getAbsolutePath());
                if (!TextUtils.isEmpty(str)) {
                    entity = JsonUtil.fromJson(str, TagTemplateEntity.class);
                    if (tagTemplateID == entity.tagTemplateID) {
                        boolean isBuiltIn = Arrays.binarySearch(builtInTemplateIds, entity.tagTemplateID) >= 0;
                        Log.i("TagTemBusinessModel", "getTagTemplateList ==" + isBuiltIn);
                        int templateType = !isBuiltIn ? 1 : 0;
                        findItem = new TagTemplateItem(templateType, entity);
                    } else if (builtInTemplateIds[0] == entity.tagTemplateID) {
                        boolean isBuiltIn = Arrays.binarySearch(builtInTemplateIds, entity.tagTemplateID) >= 0;
                        Log.i("TagTemBusinessModel", "getTagTemplateList ==" + isBuiltIn);
                        int templateType = !isBuiltIn ? 1 : 0;
                        builtInItem = new TagTemplateItem(templateType, entity);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (findItem == null) {
            return !useDefaultTemplate ? null : builtInItem;
        }
        return findItem;
    }

    /**
     * Writes the entity as JSON into the directory TemplateDirectories gives for its id; for
     * example, id 42 is written to TagTemplate42.tagTemplate. An existing file is first deleted
     * and recreated empty, and a failure there is only logged. The result is whatever writeFile
     * returns.
     */
    public boolean saveTemplate(TagTemplateEntity tagTemplateEntity) {
        String dirPath = TemplateDirectories.getTemplateDirectory(tagTemplateEntity.tagTemplateID + "", context);
        String fileName = "TagTemplate" + tagTemplateEntity.tagTemplateID + ".tagTemplate";
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TemplateFileCopier.writeFile(file.getAbsolutePath(), JsonUtil.toJson(tagTemplateEntity));
    }

    /**
     * Returns the absolute parent directory of the first file whose parsed id matches. It returns
     * an empty string when nothing matches or a read throws.
     */
    public String getTemplateFolder(long tagTemplateID) {
        File templateDir = ensureTemplateDirectory();

        List<File> filePathList = new ArrayList<>();
        TemplateFileCopier.collectFiles(templateDir, filePathList, ".tagTemplate");
        try {
            for (File f : filePathList) {
                String str = TemplateFileCopier.readFile(f.getAbsolutePath());
                if (!TextUtils.isEmpty(str)) {
                    TagTemplateEntity entity = JsonUtil.fromJson(str, TagTemplateEntity.class);
                    if (tagTemplateID == entity.tagTemplateID) {
                        return f.getParentFile().getAbsolutePath();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes the whole per-template directory. A directory that is already absent counts as
     * success.
     */
    public boolean deleteTemplate(@NotNull TagTemplateEntity entity) {
        String dirPath = TemplateDirectories.getTemplateDirectory(entity.tagTemplateID + "", context);
        File dir = new File(dirPath);
        if (!dir.exists()) return true;
        return TemplateFileCopier.deleteDirectory(dir);
    }
}
