/*
 * Hosts the label-template editor: it loads or creates a template entity, hands it to a
 * NewTagTemplateViewControl, and builds a LabelView canvas inside a RulerGuideLine. Buttons and
 * list clicks are forwarded to the controller, which calls back through the TemplateEditorView
 * methods to update the selected-item caption, refresh the field grid, finish after save or
 * delete, and open the album or camera. Canvas zoom state lives in three integer fields and is
 * pushed to both the label view and the ruler on every change. Picture and background imports copy
 * the picked file into the template's directories and pass through a crop screen. The result is
 * routed by request code back into the controller.
 */
package com.ixsalia.print.selflabel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.assistne.icondottextview.IconDotTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ixsalia.print.selflabel.adapter.TagTemplateAddProductFieldAdapter
import com.ixsalia.print.selflabel.editor.LabelView
import com.ixsalia.print.selflabel.editor.SelectableItem
import com.ixsalia.print.selflabel.editor.dialog.TagTemplateSizePicker
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories
import com.ixsalia.print.selflabel.entity.GapTypeEntity
import com.ixsalia.print.selflabel.entity.TagTemplateEntity
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity
import com.ixsalia.print.selflabel.presenter.NewTagTemplateViewControl
import com.ixsalia.print.selflabel.view.TemplateEditorView
import com.ixsalia.print.selflabel.widget.RulerGuideLine
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.SimpleTextWatcher
import com.ixsalia.ui.container.PosTitleBar
import com.ixsalia.ui.cropper.CropImageActivity
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.util.TemplateFileCopier
import com.ixsalia.viewutil.setOnClick

import java.io.InputStream

class NewTagTemplateEditActivity : ActivityRoot(), TemplateEditorView {
    /**
     * Turns on AppCompat's static switch for loading vector drawables from resources, before any
     * view of this screen is inflated.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /**
     * Set from the "isAdd" extra; only when true does saveSuccess return the template ID to the
     * caller.
     */
    private var isAdd: Boolean = false
    private var isEdit: Boolean = false
    /**
     * Current pixel size of one canvas unit, after zoom; both the label view and the ruler are
     * scaled with it.
     */
    private var mScaleMargin: Int = 0
    /**
     * Unzoomed base unit. Zoom steps multiply this value, never mScaleMargin, so repeated steps do
     * not compound rounding.
     */
    private var mCacheScaleMargin: Int = 0
    /**
     * Zoom percentage, kept between 50 and 200 by setCanvasZoom; each button press moves it by
     * mScaleMarginZoomRadioStep.
     */
    private var mScaleMarginZoomRadio = 100
    private var mScaleMarginZoomRadioStep = 15
    private var tagTemplateEntity: TagTemplateEntity? = null
    private lateinit var titleBar: PosTitleBar
    private lateinit var tvTagCurrentSelectItem: TextView
    private lateinit var labelView: LabelView
    /**
     * File name of the last picture or background copied for cropping; onActivityResult reads it
     * back when the crop returns.
     */
    private lateinit var path: String
    private lateinit var mContext: Context
    private lateinit var mControl: NewTagTemplateViewControl
    private lateinit var tagTemplateAddProductFieldAdapter: TagTemplateAddProductFieldAdapter

    /**
     * The order is required: the entity must exist before the controller is built, and the
     * controller must exist before initView asks it for the field list. initLabelDensity creates
     * labelView, which the click handlers set up in initEvent and initTitle use later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.activity_new_tag_template_edit_activity)
        mContext = this
        titleBar = PosTitleBar.attachTo(window)
        initTagTemplateEntity()
        mControl = NewTagTemplateViewControl(mContext, this)
        mControl.setTagTemplateEntity(tagTemplateEntity!!)

        initTitle()
        initView()
        initLabelDensity()
        initEvent()
        setTemplateInfo()
    }

    /**
     * Builds the canvas: computes the unit size, scales the ruler and a new LabelView to it, and
     * adds the label view to the ruler. The ruler size takes height before width. The controller
     * receives the label view, and selection changes are forwarded to it so the caption can be
     * updated.
     */
    private fun initLabelDensity() {
        initScaleMargin()
        var line = findViewById<RulerGuideLine>(R.id.rulerGuideLine)
        line.setScale(mScaleMargin)
        labelView = LabelView(this)
        labelView.setScale(mScaleMargin)
        labelView.setBackgroundResource(R.drawable.shape_rectangle_outline_right_bottom_color_d7)
        labelView.setTemplate(tagTemplateEntity)
        line = findViewById(R.id.rulerGuideLine)
        line.addView(labelView)
        line = findViewById(R.id.rulerGuideLine)
        line.setSize(tagTemplateEntity!!.sizeHigh, tagTemplateEntity!!.sizeWidth)
        mControl.setLabelView(labelView)
        labelView.setSelectionListener(object : LabelView.SelectionListener {
            override fun onSelectionChanged(item: SelectableItem?, selected: Boolean) {
                mControl.showSelectedItemName(item, selected)
            }
        })
    }

    /**
     * The base unit is the larger of 1 mm and 8 dp in pixels. For example, with 1 mm = 16 px and 8
     * dp = 21 px, the unit is 21. A template wider than 85 gets ratio 85 and unit 21 * 85 / 100 =
     * 17. The cache always keeps the unzoomed 21.
     */
    private fun initScaleMargin() {
        var  mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.0f, resources.displayMetrics).toInt()
        val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        mScaleMargin = Math.max(mm, dp)
        // Wide templates start slightly zoomed out
        if (tagTemplateEntity!!.sizeWidth > 85) {
            mScaleMarginZoomRadio = 100 - mScaleMarginZoomRadioStep
            mScaleMargin = mScaleMargin * mScaleMarginZoomRadio / 100
        }
        mCacheScaleMargin = Math.max(mm, dp)
    }

    /**
     * Wires each control to the controller. The four move buttons pass 0 (left), 1 (right), 2 (up)
     * and 3 (down). The picture and background buttons ask the controller for permission with
     * request codes 23 and 24, which onActivityResult later matches.
     */
    private fun initEvent() {
        val ibMoveLeft = findViewById<ImageButton>(R.id.ibMoveLeft)
        ibMoveLeft.setOnClick { view -> mControl.moveSelected(0) }
        val ibMoveRight = findViewById<ImageButton>(R.id.ibMoveRight)
        ibMoveRight.setOnClick { view -> mControl.moveSelected(1) }
        val ibMoveUp = findViewById<ImageButton>(R.id.ibMoveUp)
        ibMoveUp.setOnClick { view -> mControl.moveSelected(2) }
        val ibMoveDown = findViewById<ImageButton>(R.id.ibMoveDown)
        ibMoveDown.setOnClick { view -> mControl.moveSelected(3) }
        val ibZoomIn = findViewById<ImageButton>(R.id.ibZoomIn)
        ibZoomIn.setOnClick { view -> mControl.zoomInSelected() }
        val ibZoomOut = findViewById<ImageButton>(R.id.ibZoomOut)
        ibZoomOut.setOnClick { view -> mControl.zoomOutSelected() }
        // The first three flags of setCanvasZoom are: ZoomOn raises the ratio, ZoomIn lowers it,
        // and Origin resets it.
        val ibCanvasZoomOn = findViewById<ImageButton>(R.id.ibCanvasZoomOn)
        ibCanvasZoomOn.setOnClick { view -> setCanvasZoom(false, true, false) }
        val ibCanvasZoomOrigin = findViewById<ImageButton>(R.id.ibCanvasZoomOrigin)
        ibCanvasZoomOrigin.setOnClick { view -> setCanvasZoom(false, false, true) }
        val ibCanvasZoomIn = findViewById<ImageButton>(R.id.ibCanvasZoomIn)
        ibCanvasZoomIn.setOnClick { view -> setCanvasZoom(true, false, false) }
        val ibRotate = findViewById<ImageButton>(R.id.ibRotate)
        ibRotate.setOnClick { view -> mControl.rotateSelected() }
        val ibEdit = findViewById<ImageButton>(R.id.ibEdit)
        ibEdit.setOnClick { view -> mControl.editSelectedItem() }
        val ibDelete = findViewById<ImageButton>(R.id.ibDelete)
        ibDelete.setOnClick { view -> mControl.uncheckSelectedItem() }
        val tvAddText = findViewById<IconDotTextView>(R.id.tvAddText)
        tvAddText.setOnClick { view -> mControl.addCustomText() }
        val tvAddPic = findViewById<IconDotTextView>(R.id.tvAddPic)
        tvAddPic.setOnClick { view -> mControl.requestPermission(23, this@NewTagTemplateEditActivity) }
        val tvAddLine = findViewById<IconDotTextView>(R.id.tvAddLine)
        tvAddLine.setOnClick { view -> mControl.addLineItem() }
        val tvAddRect = findViewById<IconDotTextView>(R.id.tvAddRect)
        tvAddRect.setOnClick { view -> mControl.showBackgroundPicker() }
        val tvAddBg = findViewById<IconDotTextView>(R.id.tvAddBg)
        tvAddBg.setOnClick { view -> mControl.requestPermission(24, this@NewTagTemplateEditActivity) }
        val line = findViewById<RulerGuideLine>(R.id.rulerGuideLine)
        val templateSizeEdit = findViewById<RelativeLayout>(R.id.tagTemplateSizeEdit)
        // The picker writes the new size into the entity, resizes the ruler (height first),
        // refreshes the size text and redraws the label view.
        templateSizeEdit.setOnClick {
             val picker = TagTemplateSizePicker(mContext)
            picker.setOnSizeChangedListener(object : TagTemplateSizePicker.OnSizeChangedListener {
                override fun onSizeChanged(sizeWidth: Int, sizeHigh: Int) {
                    tagTemplateEntity?.sizeHigh = sizeHigh
                    tagTemplateEntity?.sizeWidth = sizeWidth
                    line.setSize(sizeHigh, sizeWidth)
                    setTemplateInfo()
                    labelView.invalidate()
                }
            })
            picker.setTemplate(tagTemplateEntity)
        }
        val rlGapType = findViewById<RelativeLayout>(R.id.rlGapType)
        // Opens the gap settings screen with the current gap type. Its result comes back under
        // request code 20 and is handled by handleOnActivityResultGap.
        rlGapType.setOnClick {
            val intent = Intent(this@NewTagTemplateEditActivity, TagLabelGapSettingActivity::class.java)
            intent.putExtra("gapType", tagTemplateEntity!!.gapType)
            startActivityForResult(intent, 20)
        }
    }

    /**
     * Fills the name field and keeps the entity's name in step with it, trimmed. Then it sets up a
     * three-column grid of product fields that the controller builds from the template's label
     * list.
     */
    private fun initView() {
        var etTemplateName = findViewById<EditText>(R.id.etTemplateName)
        etTemplateName.setText(tagTemplateEntity?.tagTemplateName)
        etTemplateName = findViewById(R.id.etTemplateName)
        etTemplateName.requestFocus()
        etTemplateName = findViewById(R.id.etTemplateName)
        etTemplateName.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                super.afterTextChanged(editable)
                if (tagTemplateEntity != null)
                    tagTemplateEntity!!.tagTemplateName =  editable.toString().trim()
            }
        })
        tagTemplateAddProductFieldAdapter = TagTemplateAddProductFieldAdapter()
        var rvProductFieldList = findViewById<RecyclerView>(R.id.rvProductFieldList)
        rvProductFieldList.adapter = tagTemplateAddProductFieldAdapter
        rvProductFieldList = findViewById(R.id.rvProductFieldList)
        rvProductFieldList.layoutManager = GridLayoutManager(mContext, 3)
        val labelList = tagTemplateEntity!!.labelList
        tagTemplateAddProductFieldAdapter.setNewData(mControl.buildDefaultItemCheckEntities(labelList))
        tagTemplateAddProductFieldAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                // Only the first label of the clicked entry is used. An entry already checked
                // removes its items from the label; an unchecked one adds a new item. The
                // checked flag is flipped afterwards.
                val entity = tagTemplateAddProductFieldAdapter.getData()[i] as TagTemplateItemCheckEntity
                val label = entity.labelList[0]
                if (entity.isChecked) {
                    mControl.removeByName(label.labelName)
                } else {
                    mControl.addItemByType(label)
                }
                entity.isChecked = !entity.isChecked
                tagTemplateAddProductFieldAdapter.notifyItemChanged(i)
            }
        })
    }

    /**
     * The ratio changes by one step and is then clamped to 50..200. For example, from 100 a zoomOn
     * gives 115 and a unit of 21 * 115 / 100 = 24. A reset sets the ratio to 100 and reruns
     * initScaleMargin, so a template wider than 85 returns to 85. The label view is rescaled and
     * its items refreshed, then the ruler is rescaled and resized.
     */
    private fun setCanvasZoom(zoomIn: Boolean, zoomOn: Boolean, rest: Boolean) {
        if (zoomIn) {
            mScaleMarginZoomRadio -= mScaleMarginZoomRadioStep
        }
        if (zoomOn) {
            mScaleMarginZoomRadio += mScaleMarginZoomRadioStep
        }
        if (mScaleMarginZoomRadio < 50) {
            mScaleMarginZoomRadio = 50
        } else if (mScaleMarginZoomRadio > 200) {
            mScaleMarginZoomRadio = 200
        }
        if (rest) {
            mScaleMarginZoomRadio = 100
            initScaleMargin()
        } else {
            mScaleMargin = mCacheScaleMargin * mScaleMarginZoomRadio / 100
        }
        labelView.setScale(mScaleMargin)
        labelView.refreshItems()
        val line = findViewById<RulerGuideLine>(R.id.rulerGuideLine)
        line.setScale(mScaleMargin)
        line.setSize(tagTemplateEntity!!.sizeHigh, tagTemplateEntity!!.sizeWidth)
    }

    /**
     * Writes the size as width then height, for example "40 X 30". It also writes the paper type
     * name, taken from a string array indexed by gapType.paperType, followed by the gap height in
     * millimetres, for example "<name>,2mm".
     */
    private fun setTemplateInfo() {
        var templateSizeWidth = findViewById<TextView>(R.id.templateSizeWidth)
        templateSizeWidth.text = String.format("%d X %d", tagTemplateEntity!!.sizeWidth, tagTemplateEntity!!.sizeHigh)
        val paperType = tagTemplateEntity!!.gapType!!.paperType
        val tagTemplatePaperType = resources.getStringArray(R.array.tag_template_paper_type)
        templateSizeWidth = findViewById(R.id.templateGapType)
        templateSizeWidth.text = String.format("%s,%smm", tagTemplatePaperType[paperType], tagTemplateEntity!!.gapType!!.gapHeight)
    }

    /**
     * A result is set only for a new template, carrying its ID under "tagTemplateID". Edited
     * templates just finish.
     */
    override fun saveSuccess() {
        if (isAdd) {
            val intent = Intent()
            if (tagTemplateEntity != null) {
                intent.putExtra("tagTemplateID", tagTemplateEntity!!.tagTemplateID)
            }
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    override fun deleteSuccess() {
        finish()
    }

    /**
     * Uses the serialized entity from the intent if one was passed. Otherwise it builds a 40 x 30
     * template named with the default string. The current time in milliseconds becomes its ID,
     * which also names its picture and background directories.
     */
    private fun initTagTemplateEntity() {
        tagTemplateEntity = intent.getSerializableExtra("tagTemplateEntity") as TagTemplateEntity?
        isAdd = intent.getBooleanExtra("isAdd", false)
        isEdit = intent.getBooleanExtra("isEdit", false)

        if (tagTemplateEntity == null) {
            val builder = TagTemplateEntity.Builder()
            builder.setTagTemplateID(System.currentTimeMillis())
            builder.setTagTemplateName(getString(R.string.tag_custom_template))
            builder.setSizeWidth(40)
            builder.setSizeHigh(30)
            builder.setDefaults()
            tagTemplateEntity = builder.build()
        }
    }

    /**
     * Inflates the custom title bar parts and keeps the caption view for showSelectItemName.
     * Delete and save go to the controller. Before saving, the label view is asked to select at
     * point (0, 0). Back goes through onBackPressed so unsaved changes are checked.
     */
    private fun initTitle() {
        val centerView = View.inflate(this, R.layout.title_tag_template_center, titleBar.centerContainer)
        val rightView = View.inflate(this, R.layout.tag_create_template_titile_right, titleBar.rightContainer)
        val selectItemView = centerView.findViewById<View>(R.id.tv_tag_current_select_item)
        tvTagCurrentSelectItem = selectItemView as TextView
        val titleRightDelete = rightView.findViewById<TextView>(R.id.title_right_delete)
        titleRightDelete.setOnClickListener { v -> TrackViewHelper.trackViewOnClick(v)
            mControl.deleteTemplate() }
        val titleRightSave = rightView.findViewById<TextView>(R.id.title_right_save)
        titleRightSave.setOnClickListener { v -> TrackViewHelper.trackViewOnClick(v)
            labelView.selectAt(0f, 0f)
            mControl.saveTemplate() }
        titleBar.header.titleText.setText(R.string.pos_activity_title_tag_template_edit)
        titleBar.header.backButton.setOnClickListener { v -> TrackViewHelper.trackViewOnClick(v)
            onBackPressed()
        }
    }

    /**
     * The confirm dialog is shown only when the controller reports the template as changed.
     * Otherwise the screen closes normally.
     */
    override fun onBackPressed() {
        if (mControl.isTemplateChanged()) {
            showExitingDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Discard closes without saving. Save asks the controller to save and then closes. Cancel does
     * nothing, so the editor stays open.
     */
    private fun showExitingDialog() {
        val dialog = ConfirmDialog(this, object : ConfirmDialog.ConfirmCallback {
            override fun onDiscard() {
                finish()
            }

            override fun onSave() {
                mControl.saveTemplate()
                finish()
            }

            override fun onCancel() {
            }
        })
        dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title))
        dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg))
        dialog.setConfirmText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_sure))
        dialog.setCancelText(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_cancel))
        dialog.show()
    }

    /**
     * A null or empty name clears the caption. Otherwise it shows the selected-item label, " :"
     * and the name.
     */
    override fun showSelectItemName(itemName: String?) {
        if (!TextUtils.isEmpty(itemName)) {
            tvTagCurrentSelectItem.text = String.format("%s :%s", getString(R.string.pos_tag_selected_item_name), itemName)
        } else {
            tvTagCurrentSelectItem.text = ""
        }
    }

    /**
     * RESULT_OK with data routes by request code: 23 for a picked picture, 24 for a background
     * when a URI is present, and 20 for the gap screen. A crop result hands the stored file name
     * to the controller, as a background for 21 or as an image item for 22.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                when (requestCode) {
                    23 -> handleOnActivityResultChoosePic(uri!!)
                    24 -> uri?.let { handleOnActivityResultChooseBackground(it) }
                    20 -> handleOnActivityResultGap(data)
                }
            }
        } else if (resultCode == CropImageActivity.RESULT_CROPPED) {
            // Results of the crop screens started with request codes 21 and 22
            if (data == null || data.action == null && data.extras == null || data.getBooleanExtra("PHOTO_CROP_RESULT", false)) {
                // The value of path was set by the handler that launched this crop, before the
                // crop screen started.
                when (requestCode) {
                    21 -> mControl.setBackground(path)
                    22 -> mControl.addImageItem(path)
                }
            }
        }
    }

    /**
     * Every background is copied to the same file name, so a new background overwrites the old one
     * in the template's background directory. The crop screen then opens on that copy under
     * request code 21.
     */
    private fun handleOnActivityResultChooseBackground(result: Uri) {
        // If the stream cannot be opened, nothing is copied and no crop screen is started.
        var stream: InputStream? = null
        try {
            stream = contentResolver.openInputStream(result)
        } catch (e1: Throwable) {
            e1.printStackTrace()
        }
        if (stream == null) return

        path = "background.jpg"
        val targetFile = TemplateDirectories.backgroundDirectory(tagTemplateEntity!!.tagTemplateID.toString(), mContext) + path
        if (stream != null) {
            TemplateFileCopier.copyFile(stream, targetFile)
        }

        val intent = CropImageActivity.starter(this, targetFile, false)
        startActivityForResult(intent, 21)
    }

    /**
     * Each picture is named by the current time in milliseconds, so pictures in the same template
     * get separate files. The copy is cropped under request code 22.
     */
    private fun handleOnActivityResultChoosePic(result: Uri) {
        var stream: InputStream? = null
        try {
            stream = contentResolver.openInputStream(result)
        } catch (e1: Throwable) {
            e1.printStackTrace()
        }
        if (stream == null) return

        path = String.format("%d.jpg", System.currentTimeMillis())
        val targetFile = TemplateDirectories.picDirectory(tagTemplateEntity!!.tagTemplateID.toString(), mContext) + path

        if (stream != null) {
            TemplateFileCopier.copyFile(stream, targetFile)
        }

        val intent = CropImageActivity.starter(this, targetFile, false)
        startActivityForResult(intent, 22)
    }

    /**
     * The gap type is replaced only when the result carries a "gapType" extra. The template info
     * text is then refreshed to show it.
     */
    private fun handleOnActivityResultGap(result: Intent) {
        val gapType = result.getSerializableExtra("gapType")
        if (gapType != null) {
            tagTemplateEntity?.let { it.gapType = gapType as GapTypeEntity }
            setTemplateInfo()
        }
    }

    fun hideLoadingView() {

    }

    fun showLoadingView() {

    }

    /**
     * Called by the controller after it changes field check states, so the whole grid is redrawn.
     */
    override fun notifyProductFieldListDataChange() {
        tagTemplateAddProductFieldAdapter.notifyDataSetChanged()
    }

    // 选好的图片和背景图一样按请求码 24 处理
    override fun gotoAlbum() {
        mControl.requestPermission(24, this)
    }

    /**
     * The capture result returns under request code 24 and goes through the same branch of
     * onActivityResult as a background pick, which runs only when the result has a URI.
     */
    override fun gotoCamera() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 24)
    }
}
