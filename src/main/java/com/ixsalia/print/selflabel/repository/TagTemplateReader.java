/*
 * Read side of template storage: lists every template or fetches one by id.
 */
package com.ixsalia.print.selflabel.repository;

import com.ixsalia.print.selflabel.entity.TagTemplateItem;

import java.util.List;

public interface TagTemplateReader {

    List<TagTemplateItem> getTemplateList();

    TagTemplateItem getTemplateById(long id);

}
