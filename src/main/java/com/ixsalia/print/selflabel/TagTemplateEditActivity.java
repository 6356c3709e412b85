/*
 * Runs the screen for editing one label template. It reads the template and the add/edit flags
 * from the launching intent and builds the views. A view model fills the settings panel and links
 * it to the label preview, and a presenter gets the same entity to track changes and save it. Both
 * the title-bar save button and the save choice in the back-press dialog lead to saveTemplate. The
 * activity implements the save-view callbacks handed to the presenter: loading on and off, and
 * saveSuccess, which finishes the screen.
 */
package com.ixsalia.print.selflabel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixsalia.db.R;
import com.ixsalia.print.selflabel.editor.LabelItem;
import com.ixsalia.print.selflabel.editor.util.BitmapRotator;
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItemCheckEntity;
import com.ixsalia.print.selflabel.presenter.TemplateEditPresenter;
import com.ixsalia.print.selflabel.view.TemplateSaveView;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.dialog.ConfirmDialog;

import java.util.List;

public class TagTemplateEditActivity extends ActivityRoot implements TemplateSaveView {
    private Context context;
    private TitleBar titleBar;
    private TagTemplateEntity tagTemplateEntity;
    private TemplateEditPresenter presenter;
    private Boolean isAdd = false;
    private Boolean isEdit = false;
    private TagTemplateEditViews content;
    private TagTemplateViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before TagTemplateEditViews.attachTo, which calls setContentView, because
        // Android rejects window features requested after the content is set.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        context = this;
        content = TagTemplateEditViews.attachTo(getWindow());
        titleBar = TitleBar.bind(this);
        Intent intent = getIntent();
        tagTemplateEntity = (TagTemplateEntity) intent.getSerializableExtra("tagTemplateEntity");
        isAdd = intent.getBooleanExtra("isAdd", false);
        isEdit = intent.getBooleanExtra("isEdit", false);
        viewModel = new TagTemplateViewModel(this, content, tagTemplateEntity);
        initTitle();
        // Order matters: the label view gets the template first, then setupViews creates the
        // checkbox rows and sets their initial state, and only then are listeners attached, so the
        // initial setChecked calls do not add or remove label items.
        viewModel.bindEntity();
        viewModel.setupViews();
        viewModel.bindCheckListeners();
        presenter = new TemplateEditPresenter(this, this);
        // The presenter holds the same entity object the view model edits in place, which is what
        // hasChanges and saveTemplate work from.
        presenter.setTemplate(tagTemplateEntity);

    }

    public void initTitle() {
        titleBar.secondaryButton.setVisibility(View.GONE);
        titleBar.saveButton.setVisibility(View.VISIBLE);
        titleBar.saveButton.setText(getString(R.string.save));
        titleBar.saveButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            saveTemplate();
        });
        titleBar.titleText.setText(com.ixsalia.rhodolite.R.string.pos_activity_title_tag_template_edit);
        titleBar.backButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onBackPressed();
        });
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing changed; otherwise asks whether to discard, save or stay.
        if (presenter.hasChanges()) {
            ConfirmDialog dialog = new ConfirmDialog(this, ConfirmDialog.TYPE_TWO_BUTTONS, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onDiscard() {
                    finish();
                }

                @Override
                public void onSave() {
                    // Saving does not finish here; the screen closes only when the presenter
                    // reports success through saveSuccess.
                    saveTemplate();
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.setTitle(getString(R.string.pos_quit_save_hint_dialog_title));
            dialog.setMessage(getString(R.string.pos_quit_save_hint_dialog_msg));
            dialog.setPositiveText(getString(R.string.pos_quit_save_hint_dialog_sure));
            dialog.setNegativeText(getString(R.string.pos_quit_save_hint_dialog_cancel));
            dialog.show();
        } else {
            finish();
        }
    }

    private void saveTemplate() {
        tagTemplateEntity.thumbnail = "thumbnail.jpg";
        // Writes the preview render into the template's directory, with the numeric ID turned into
        // a string by the empty-string concatenation; the file name matches the one just recorded
        // on the entity.
        BitmapRotator.save(TemplateDirectories.directoryFor(true, tagTemplateEntity.tagTemplateID + "", context) + "thumbnail.jpg", 50, content.labelView.renderBitmap(1));
        List<TagTemplateItemCheckEntity> fields = tagTemplateEntity.getTotalTagTemplateItemCheckEntity();
        List<LabelItem> labelList = content.labelView.getItems();
        // Every field is reset first, so a field whose labels were all removed from the preview
        // ends up unchecked; for example, if both labels of a field were deleted, no loop below
        // sets it back to true.
        for (TagTemplateItemCheckEntity field : fields) {
            field.isChecked = false;
        }
        // A field counts as checked when one of its labels is still on the label view
        for (LabelItem labelItem : labelList) {
            for (TagTemplateItemCheckEntity field : fields) {
                if (field.checkName.equals(labelItem.getTagLabel().labelName)) {
                    field.isChecked = true;
                }
            }
        }
        presenter.saveTemplate(tagTemplateEntity.convert2NewStyleEditEntity());
    }

    /**
     * Sets a result carrying the saved ID only when the screen was opened to add or edit;
     * otherwise it just finishes and the caller gets the default cancelled result.
     */
    @Override
    public void saveSuccess(long tagTemplateID) {
        if (isAdd || isEdit) {
            Intent intent = new Intent();
            intent.putExtra("tagTemplateID", tagTemplateID);
            setResult(RESULT_OK, intent);
        }
        finish();
    }


    @Override
    public void showLoadingView() {
        // Swaps the save button for the loading view, so save cannot be tapped again while a save
        // is running.
        titleBar.saveButton.setVisibility(View.GONE);
        titleBar.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        titleBar.saveButton.setVisibility(View.VISIBLE);
        titleBar.loadingView.setVisibility(View.GONE);
    }
}
