/*
 * A single top-anchored dialog with one name field. It creates or edits either a size type (a
 * SizeGroup) or a size entry (a SizeInfo) inside a type. Each show method sets the mode, the
 * title, the delete button's visibility and the stored ids, then applies the window style and
 * shows the dialog. Save trims the input and rejects an empty name with a toast chosen by mode.
 * Otherwise it builds the object for the current mode, passes it to the matching listener and
 * closes. Delete passes an object holding only the ids to a delete listener. Listeners are
 * lateinit, so the one a mode reaches must be set before save or delete is tapped.
 */
package com.ixsalia.product.clothessize

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.common.toast.ToastUtil

class ClothesSizeDialog(private val mContext: Context) : Dialog(mContext, R.style.pos_dialog_show_soft_input),
    View.OnClickListener {

    /**
     * 保存
     */
    private var saveButton: TextView? = null

    /**
     * 取消
     */
    private var cancelButton: TextView? = null

    /**
     * 规格类型编辑输入框
     */
    private var nameEditText: EditText? = null

    /**
     * Create is invoked for a new type (empty size list) and for a new size (parent type id and
     * name plus one SizeInfo). An unset listener throws when invoked.
     */
    private lateinit var mCreateListener: (newSizeGroup: SizeGroup) -> Unit
    private lateinit var mUpdateSizeTypeListener: (newSizeGroup: SizeGroup) -> Unit
    private lateinit var mUpdateSizeDetailListener: (groupId: Long, sizeInfo: SizeInfo) -> Unit
    private lateinit var mDeleteSizeTypeListener: (newSizeGroup: SizeGroup) -> Unit
    private lateinit var mDeleteSizeDetailListener: (sizeInfo: SizeInfo) -> Unit

    /**
     * typeName, typeId and sizeId hold the context of the last show call. The ids stay strings and
     * are parsed with toLong() only on save or delete, so they must hold decimal numbers whenever
     * a mode that parses them is active.
     */
    private var typeName = ""

    private var typeId = ""

    private var sizeId = ""

    /**
     * 创建规格弹窗
     */
    private val sizeCreateMode = 2

    /**
     * 编辑规格弹窗
     */
    private val sizeEditMode = 3

    /**
     * 创建类型弹窗
     */
    private val typeMode = 0

    /**
     * 编辑类型弹窗
     */
    private val typeEditMode = 1

    /**
     * 类型操作模式
     */
    private var mode = sizeCreateMode

    /**
     * The layout is inflated and the views bound once, at construction, so the same instance can
     * be shown again in any mode without inflating again.
     */
    init {
        val view = View.inflate(mContext, R.layout.dialog_clothes_size_create, null)
        setContentView(
            view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Must follow setContentView, because bindViews also finds the delete button through the
        // dialog's own findViewById, which searches the content just set.
        bindViews(view)
    }

    private fun bindViews(view: View) {
        saveButton = view.findViewById(com.ixsalia.meituan.R.id.btn_save)
        cancelButton = view.findViewById(com.ixsalia.db.R.id.btn_cancel)
        nameEditText = view.findViewById(R.id.et_clothes_size_create)
        saveButton!!.setOnClickListener(this)
        cancelButton!!.setOnClickListener(this)
        findViewById<Button>(R.id.btn_delete)!!.setOnClickListener(this)
    }

    /**
     * Called by every show method just before show(). It pins the window to the top edge, spans
     * the full width with height fitted to content, and stops outside touches from dismissing it.
     */
    private fun applyWindowStyle() {
        setCanceledOnTouchOutside(false)
        window!!.apply {
            setGravity(Gravity.TOP)
            // 设置dialog横向满屏
            val layoutParams = attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
            setWindowAnimations(com.ixsalia.db.R.style.dialog_top) // 添加动画
        }
    }

    /**
     * 编辑类型
     *
     * @param groupName 类型名称
     * @param groupID   类型ID
     */
    fun showEditType(groupName: String, groupID: String) {
        // The current name is put in the field and selected, so typing replaces it; an empty name
        // becomes an empty field.
        mode = typeEditMode
        findViewById<Button>(R.id.btn_delete)!!.visibility = View.VISIBLE
        typeName = groupName
        typeId = groupID
        findViewById<TextView>(R.id.tv_product_num)!!.setText(R.string.pos_product_edit_type_title)
        nameEditText!!.setText(if (TextUtils.isEmpty(groupName)) "" else groupName)
        nameEditText!!.selectAll()
        applyWindowStyle()
        show()
    }

    fun setCreateListener(mDialogListener: (newSizeGroup: SizeGroup) -> Unit) {
        this.mCreateListener = mDialogListener
    }

    /**
     * Hides the soft keyboard before closing. If the decor view has not been created,
     * peekDecorView returns null and the hiding step is skipped. A successful save also closes
     * through here.
     */
    override fun cancel() {
        window!!.peekDecorView()?.apply {
            // 隐藏软键盘
            val inputMethodManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
        super.cancel()
    }

    override fun onClick(v: View) {
        // The click is tracked first, for every id, including ids the when ignores.
        TrackViewHelper.trackViewOnClick(v)
        when (v.id) {
            com.ixsalia.meituan.R.id.btn_save -> submit()
            com.ixsalia.db.R.id.btn_cancel -> cancel()
            com.ixsalia.db.R.id.btn_delete -> onDeleteClicked()
            else -> return
        }
    }

    /**
     * 规格类型名称提交保存最后点击保存事件
     * 1) 类型窗口
     * 1.1）新增类型
     * 1.2）修改类型
     * 2) 规格窗口
     * 2.1）新增规格
     * 2.2）修改规格
     */
    private fun submit() {
        // Trims characters whose code is at most ' ' (spaces and control characters) from both
        // ends, so input such as "   " becomes empty and is rejected below.
        val name = nameEditText!!.text.toString().trim { it <= ' ' }
        // 删除多余的空格
        if (TextUtils.isEmpty(name)) {
            // Both size modes share one message and both type modes share the other. The dialog
            // stays open so the user can correct the name.
            if (mode == sizeCreateMode) {
                // 规格名称不能为空
                ToastUtil.showToast(context, com.ixsalia.vip.R.string.clothes_size_name_cannot_be_empty)
            } else if (mode == sizeEditMode) {
                ToastUtil.showToast(context, com.ixsalia.vip.R.string.clothes_size_name_cannot_be_empty)
            } else if (mode == typeMode) {
                // "类型名称不能为空"
                ToastUtil.showToast(context, com.ixsalia.vip.R.string.clothes_size_type_cannot_be_empty)
            } else if (mode == typeEditMode) {
                ToastUtil.showToast(context, com.ixsalia.vip.R.string.clothes_size_type_cannot_be_empty)
            }
            return
        }
        if (mode == typeMode) {
            // 类型_新建
            val date = System.currentTimeMillis()
            // A new type takes the current time in milliseconds as its id and starts with no
            // sizes.
            val sizeList: ArrayList<SizeInfo> = arrayListOf()
            val sizeGroup = SizeGroup(date, name, sizeList)
            mCreateListener.invoke(sizeGroup)
        } else if (mode == sizeCreateMode) {
            // 规格_新建
            // 带上外面类型的 ID 和名称，以及待插入的规格详情明细
            val sizeGroup = SizeGroup(typeId.toLong(), typeName, arrayListOf(SizeInfo(name, System.currentTimeMillis())))
            // A new size also takes the current time as its id. It travels inside a SizeGroup
            // carrying the parent type's id and name, stored by showCreateSize.
            mCreateListener.invoke(sizeGroup)
        } else if (mode == sizeEditMode) {
            // An edited size keeps its stored id, and the parent type id is passed separately.
            mUpdateSizeDetailListener.invoke(
                typeId.toLong(),
                SizeInfo(name, sizeId.toLong(), false, false)
            )
        } else if (mode == typeEditMode) {
            // A renamed type sends only its id and the new name, with an empty size list.
            mUpdateSizeTypeListener.invoke(SizeGroup(typeId.toLong(), name, arrayListOf()))
        }

        // Reached only after a listener call returns. If a listener throws, the dialog stays open.
        cancel()
    }

    /**
     * 新建类型
     */
    fun showCreateType() {
        // Delete is hidden in both create modes; onDeleteClicked also does nothing in them.
        mode = typeMode
        findViewById<Button>(R.id.btn_delete)!!.visibility = View.GONE
        findViewById<TextView>(R.id.tv_product_num)!!.setText(R.string.pos_product_edit_type_title)
        // Clears text left over from the previous use of this instance.
        nameEditText!!.setText("")
        applyWindowStyle()
        show()
    }

    fun setUpdateTypeListener(mDialogListener: (newSizeGroup: SizeGroup) -> Unit) {
        this.mUpdateSizeTypeListener = mDialogListener
    }

    /**
     * 删除类型或规格按钮点击事件
     */
    private fun onDeleteClicked() {
        // Both branches send only ids; the type also carries its stored name. Nothing happens in
        // create modes, and the dialog is not closed here.
        if (mode == typeEditMode) {
            mDeleteSizeTypeListener.invoke(SizeGroup(typeId.toLong(), typeName, arrayListOf()))
        } else if (mode == sizeEditMode) {
            mDeleteSizeDetailListener.invoke(SizeInfo("", sizeId.toLong(), false, false))
        }
    }

    fun setDeleteSizeDetailListener(mDialogListener: (sizeInfo: SizeInfo) -> Unit) {
        this.mDeleteSizeDetailListener = mDialogListener
    }

    /**
     * groupId becomes typeId, which the update listener receives; sizeID identifies the entry to
     * update or delete.
     */
    fun showEditSize(groupId: String, sizeName: String, sizeID: String) {
        mode = sizeEditMode
        findViewById<Button>(R.id.btn_delete)!!.visibility = View.VISIBLE
        this.typeName = typeName
        this.sizeId = sizeID
        this.typeId = groupId
        findViewById<TextView>(R.id.tv_product_num)!!.setText(com.ixsalia.vip.R.string.clothes_size_name)
        nameEditText!!.setText(if (TextUtils.isEmpty(sizeName)) "" else sizeName)
        nameEditText!!.selectAll()
        applyWindowStyle()
        show()
    }

    /**
     * 新建规格
     */
    fun showCreateSize(groupName: String, groupID: String) {
        mode = sizeCreateMode
        findViewById<Button>(R.id.btn_delete)!!.visibility = View.GONE
        findViewById<TextView>(R.id.tv_product_num)!!.setText(com.ixsalia.vip.R.string.clothes_size_name)
        nameEditText!!.setText("")
        // The parent type's name and id are kept for the SizeGroup built on save.
        this.typeName = groupName
        this.typeId = groupID
        applyWindowStyle()
        show()
    }

    fun setDeleteTypeListener(mDialogListener: (newSizeGroup: SizeGroup) -> Unit) {
        this.mDeleteSizeTypeListener = mDialogListener
    }

    fun setUpdateSizeDetailListener(mDialogListener: (id: Long, sizeInfo: SizeInfo) -> Unit) {
        this.mUpdateSizeDetailListener = mDialogListener
    }
}
