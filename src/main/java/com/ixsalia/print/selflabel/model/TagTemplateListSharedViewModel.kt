/*
 * Shares the chosen template between observers; selectTemplate sets the value synchronously, so it
 * must be called on the main thread.
 */
package com.ixsalia.print.selflabel.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixsalia.print.selflabel.entity.TagTemplateEntity

class TagTemplateListSharedViewModel : ViewModel() {
    val selectedTemplate = MutableLiveData<TagTemplateEntity>()

    fun selectTemplate(item: TagTemplateEntity) {
        selectedTemplate.value = item
    }
}
