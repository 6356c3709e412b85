/*
 * Shows tag templates in a four-column grid, lets the user pick one, open the add or edit screens,
 * or mark a template as default, and hands the chosen entity back to the caller. Each onResume
 * builds a TagTemplateListPresenter, which reports back through the TemplateListView callbacks
 * (showData, showLoadingView, hideLoadingView, getDataFail). The current choice lives in the view
 * model's selectedTemplate, and an observer copies its id into the adapter. After an add or edit,
 * onActivityResult stores the returned id, and the next showData, run after the reload in
 * onResume, selects that template.
 */
package com.ixsalia.print.selflabel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.print.selflabel.adapter.TagTemplateListAdapter
import com.ixsalia.print.selflabel.entity.TagTemplateEntity
import com.ixsalia.print.selflabel.entity.TagTemplateItem
import com.ixsalia.print.selflabel.model.TagTemplateListSharedViewModel
import com.ixsalia.print.selflabel.presenter.TagTemplateListPresenter
import com.ixsalia.print.selflabel.view.TemplateListView
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.OptionDialog
import com.ixsalia.ui.dialog.SingleChoiceDialog
import com.ixsalia.ui.recycleview.SpacesItemDecoration
import com.ixsalia.util.TagTemplatePrinter
import com.ixsalia.util.common.ToastHelper
import com.ixsalia.util.common.ToastUtil

class TagTemplateListActivity : ActivityRoot(), TemplateListView {

    private var firstLoad: View? = null
    private var mRvTempList: RecyclerView? = null
    /**
     * Built lazily on the first long press. The listener ignores the chosen index and text and
     * works on the item taken from getParam, which onItemLongClick supplies through show(data).
     */
    protected val defaultTemplateSelectDialog: OptionDialog<CharSequence> by lazy {
        SingleChoiceDialog(
            activity,
            R.array.pos_default_select_template,
            object : OptionDialog.OnItemSelectListener<CharSequence> {
                override fun onItemSelected(dialog: OptionDialog<CharSequence>?, i: Int, sequence: CharSequence) {
                    val item = defaultTemplateSelectDialog.getParam()
                    // Any param that is not a TagTemplateItem makes the selection do nothing.
                    if (item is TagTemplateItem) {
                        val templateId = item.entity.tagTemplateID
                        mAdapter!!.selectedTemplateId = templateId
                        model.selectTemplate(item.entity)

                        // defaultPosition was recorded by onItemLongClick just before the dialog
                        // opened.
                        mAdapter!!.selectPosition(defaultPosition)

                        // The default id is saved in local configuration first and then uploaded
                        // through TagTemplatePrinter.
                        val config = LQKConfiguration.getInstance()
                        config.setDefaultTagTemplateId(templateId)

                        TagTemplatePrinter.uploadDefaultTemplate(templateId)

                    }
                }
            })
    }
    /**
     * Stays -1 until a long press records the pressed position.
     */
    protected var defaultPosition = -1


    private var mAdapter: TagTemplateListAdapter? = null
    /**
     * -1 means no add result is waiting. onActivityResult sets it and showData clears it.
     */
    private var newAddTagTemplateID: Long = -1
    /**
     * Works like newAddTagTemplateID, but for templates returned from the edit screen.
     */
    private var editTagTemplateID: Long = -1


    private val model: TagTemplateListSharedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewSetCustomTitle(R.layout.activity_template_list)
        setTitleTextView(R.string.pos_activity_title_tag_template_choose)
        setTitleTextViewRight(com.ixsalia.db.R.string.pos_confirm) { view ->
            TrackViewHelper.trackViewOnClick(view)
            // Confirm closes the screen only when something is selected, so the caller always gets
            // a result.
            if (model.selectedTemplate.value == null) {
                ToastHelper.show(R.string.pos_please_select_template)
            } else {
                onBackPressed()
            }
        }

        // Preselects the caller's template. The cast throws if the extra is some other
        // Serializable.
        val tagTemplateEntity = intent.getSerializableExtra("tagTemplateEntity")
        if(tagTemplateEntity != null) {
            model.selectTemplate(tagTemplateEntity as TagTemplateEntity)
        }


        // initView must run first because initAdapter dereferences mRvTempList with !!.
        initView()
        initAdapter()


        // Registered after initAdapter because the observer uses mAdapter!!. LiveData delivers the
        // current value once the activity starts, so a preselection from the intent reaches the
        // adapter.
        model.selectedTemplate.observe(this, Observer {
            mAdapter!!.selectedTemplateId = it.tagTemplateID
        })
    }

    private fun initAdapter() {
        mAdapter = TagTemplateListAdapter(this, ArrayList())
        mAdapter!!.setEnableLoadMore(false)
        val manager = GridLayoutManager(this, 4)
        mRvTempList!!.addItemDecoration(SpacesItemDecoration(24, 0, 10, 0))
        (mRvTempList!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        mRvTempList!!.layoutManager = manager
        mRvTempList!!.adapter = mAdapter

        mRvTempList!!.addOnItemTouchListener(object : OnItemClickListener() {

            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                if (view.id == R.id.tv_edit_tmeplate) {
                    // Item type 0 opens the older editor with a converted entity. Every other type
                    // opens NewTagTemplateEditActivity. Both use REQUEST_CODE_EDIT.
                    if ((mAdapter!!.data[position] as TagTemplateItem).itemType == 0) {
                        val intent = Intent(this@TagTemplateListActivity, TagTemplateEditActivity::class.java)
                        intent.putExtra("tagTemplateEntity", (mAdapter!!.data[position] as TagTemplateItem).entity.convert2OldStyleEditEntity())
                        intent.putExtra("isEdit", true)
                        startActivityForResult(intent, REQUEST_CODE_EDIT)
                    } else {
                        val intent = Intent(this@TagTemplateListActivity, NewTagTemplateEditActivity::class.java)
                        intent.putExtra("tagTemplateEntity", (mAdapter!!.data[position] as TagTemplateItem).entity)
                        intent.putExtra("isEdit", true)
                        startActivityForResult(intent, REQUEST_CODE_EDIT)
                    }
                }
            }

            override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                val data = mAdapter!!.data[position] as TagTemplateItem
                // The add tile (type 2) cannot become the default. The isShowing check stops a
                // second long press from overwriting defaultPosition while the dialog is open.
                if (data.itemType != 2 && !defaultTemplateSelectDialog.isShowing) {
                    defaultPosition = position
                    defaultTemplateSelectDialog.show(data)
                }
            }

            override fun onSimpleItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                // Type 2 is the add tile, so tapping it opens the editor in add mode instead of
                // selecting it.
                if ((mAdapter!!.data[position] as TagTemplateItem).itemType == 2) {
                    val intent = Intent(this@TagTemplateListActivity, NewTagTemplateEditActivity::class.java)
                    intent.putExtra("tagTemplateEntity", (mAdapter!!.data[position] as TagTemplateItem).entity)
                    intent.putExtra("isAdd", true)
                    startActivityForResult(intent, REQUEST_CODE_ADD)
                } else {
                    val item = mAdapter!!.data[position] as TagTemplateItem
                    // The adapter is updated directly for immediate feedback, and the model is
                    // updated so the confirm and back handlers see the choice.
                    mAdapter!!.selectedTemplateId = item.entity.tagTemplateID
                    mAdapter!!.updateSelectedPosition(position)
                    model.selectTemplate(item.entity)
                }
            }
        })
    }

    private fun initData() {
        // A new presenter is created on each call, and it loads asynchronously through the view
        // callbacks.
        val presenter = TagTemplateListPresenter(this, this)
        presenter.loadTemplates()
    }



    private fun initView() {
        mRvTempList = findViewById(R.id.rv_temp_list) as RecyclerView
        firstLoad = findViewById(com.ixsalia.vip.R.id.first_load)
    }

    override fun getDataFail() {
        ToastUtil.instance.showToast(R.string.pos_tag_template_list_get_fail)
    }

    override fun showLoadingView() {
        firstLoad!!.visibility = View.VISIBLE
    }

    override fun hideLoadingView() {
        firstLoad!!.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes templates added or edited in the editor appear, and lets
        // pending ids be resolved.
        initData()
    }

    override fun showData(list: List<TagTemplateItem>) {

        // For example, if the add screen returned 57, the item with id 57 is selected once the
        // list contains it. The id is reset to -1 even if it is not found, so later reloads do not
        // reselect it.
        if (newAddTagTemplateID != -1L) {
            val added = list.find { it.entity.tagTemplateID == newAddTagTemplateID }
            if (added != null) {
                model.selectTemplate(added.entity)
                mAdapter?.selectedTemplateId = newAddTagTemplateID
            }
            newAddTagTemplateID = -1
        }

        if (editTagTemplateID != -1L) {
            val entity = list.find { it.entity.tagTemplateID == editTagTemplateID }
            if(entity != null) {
                model.selectTemplate(entity.entity)
                mAdapter?.selectedTemplateId = editTagTemplateID
            }
            editTagTemplateID = -1
        }
        // The new data is set after selectedTemplateId so the rebound items reflect the selection.
        mAdapter!!.setNewData(list)
    }


    override fun onBackPressed() {

        val entity = model.selectedTemplate.value
        if(entity != null) {
            // Reuses the launching intent as the result, so the original extras go back together
            // with the selection. With no selection, no result is set and the caller gets the
            // default RESULT_CANCELED.
            val intent = intent
            intent.putExtra("tagTemplateEntity", entity)
            setResult(Activity.RESULT_OK, intent)
        }

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than OK are ignored. A null intent or a missing extra gives -1, meaning
        // nothing is pending.
        if(Activity.RESULT_OK == resultCode) {
            when(requestCode) {
                REQUEST_CODE_ADD -> {
                    newAddTagTemplateID = data?.getLongExtra("tagTemplateID", -1) ?: -1
                }
                REQUEST_CODE_EDIT -> {
                    editTagTemplateID = data?.getLongExtra("tagTemplateID", -1) ?: -1
                }
            }
        }
    }

    companion object {
        /**
         * These codes tell onActivityResult whether the returned id is for a new template or an
         * edited one.
         */
        private const val REQUEST_CODE_ADD = 1;
        private const val REQUEST_CODE_EDIT = 2;
    }

}
