/*
 * Robolectric tests for label templates, reached from the tag-usage row of the printing settings
 * page. One test builds a template in the new-template editor and checks it in TagTemplateModel
 * storage and in the list order. It then selects the template and test prints it to a fake label
 * printer, checking the received SIZE and GAP text and the barcode drawn in the bitmap. A second
 * test closes a list screen while it is loading. A third edits a built-in template and checks the
 * saved fields. Screens are chained with Screens.follow, and results are handed back with
 * PrinterPage.returnResult.
 */
package com.ixsalia.print;

import static com.ixsalia.main.PosScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.main.PosScreen;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.selflabel.NewTagTemplateEditActivity;
import com.ixsalia.print.selflabel.TagLabelGapSettingActivity;
import com.ixsalia.print.selflabel.TagTemplateEditActivity;
import com.ixsalia.print.selflabel.TagTemplateListActivity;
import com.ixsalia.print.selflabel.adapter.TagTemplateListAdapter;
import com.ixsalia.print.selflabel.entity.TagLabel;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.print.selflabel.model.TagTemplateModel;
import com.ixsalia.print.usage.tag.TagPreviewActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.rhodolite.Screens;
import com.ixsalia.rhodolite.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Label templates: the list, a new template made in the editor, its size and gap, and a tag printed with it; a built-in template edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelTemplateTest {
    /**
     * Filled by logIn for each test and closed by close after it.
     */
    Session session;

    @Before
    public void logIn() throws Exception {
        session = Session.logIn();
    }

    @After
    public void close() {
        session.close();
    }

    @Test
    public void aNewTemplateIsSavedListedChosenAndPrinted() throws Exception {
        // try-with-resources closes the printer after the checks; labels.text() and labels.bytes()
        // read what it received.
        try (PosScreen.Printer labels = new PosScreen.Printer("标签机", PrinterInfo.USAGE_TAG)) {
            TagPreviewActivity settings = PrinterPage.row(PrinterPage.open(session), R.id.usage_tag);
            settings.findViewById(R.id.layout_tag_template).performClick();
            TagTemplateListActivity list = Screens.follow(settings);
            RecyclerView grid = list.findViewById(R.id.rv_temp_list);
            TagTemplateListAdapter adapter = (TagTemplateListAdapter) grid.getAdapter();
            // The list loads asynchronously. Four tiles here means three templates plus the
            // new-template tile at index 3, which the tap below uses.
            waitFor(() -> adapter.getItemCount() == 4);

            // the last tile makes a new template: name, two product fields, 50 x 30 mm paper, a 3 mm gap
            PrinterPage.tap(grid, 3);
            NewTagTemplateEditActivity editor = Screens.follow(list);
            ((EditText) editor.findViewById(R.id.etTemplateName)).setText("夏季价签");
            RecyclerView fields = editor.findViewById(R.id.rvProductFieldList);
            // Positions 0 and 3 pick the two product fields that the later check expects:
            // productName and productBarcode.
            PrinterPage.tap(fields, 0);
            PrinterPage.tap(fields, 3);
            editor.findViewById(R.id.tagTemplateSizeEdit).performClick();
            Dialog size = ShadowDialog.getLatestDialog();
            ((EditText) size.findViewById(R.id.et_template_width)).setText("50");
            size.findViewById(R.id.btn_save).performClick();
            editor.findViewById(R.id.rlGapType).performClick();
            TagLabelGapSettingActivity gap = Screens.follow(editor);
            ((EditText) gap.findViewById(R.id.templateGapHeight)).setText("3");
            PrinterPage.titleRight(gap);
            // returnResult asserts that the gap screen finished after titleRight, then hands its
            // result to the editor.
            PrinterPage.returnResult(gap, editor);
            Screens.shot(editor, "tag-template-editor");
            // Saving finishes the editor, whose result then goes back to the list.
            editor.findViewById(R.id.title_right_save).performClick();
            PrinterPage.returnResult(editor, list);

            // saved where the list reads it
            List<TagTemplateItem> saved = new ArrayList<>();
            // A fresh TagTemplateModel reads from storage, so the check depends on what was saved
            // and not on the editor's in-memory state.
            for (TagTemplateItem item : new TagTemplateModel(RuntimeEnvironment.getApplication()).getTemplateList()) {
                if ("夏季价签".equals(item.entity.tagTemplateName)) {
                    saved.add(item);
                }
            }
            // Exactly one match, so either a duplicate save or a missing one fails the test.
            assertEquals(1, saved.size());
            TagTemplateEntity template = saved.get(0).entity;
            assertEquals(50, template.sizeWidth);
            assertEquals(3, template.gapType.gapHeight);
            List<String> names = new ArrayList<>();
            for (TagLabel label : template.labelList) {
                names.add(label.labelName);
            }
            assertTrue(names.toString(), names.contains("productName") && names.contains("productBarcode"));
            // Calling onResume by reflection makes the list reload without recreating the
            // activity.
            ReflectionHelpers.callInstanceMethod(list, "onResume");
            // Five tiles now: four templates, including the new one, plus the new-template tile.
            waitFor(() -> adapter.getItemCount() == 5);
            // the current template first, then the shop's own templates, then the other built-in ones
            int mine = -1;
            // Only the first four tiles are templates. Each tile that is neither the new template
            // nor the current one must come after the new template. For example, the order
            // current, new, built-in, built-in sets mine to 1 before index 2 is checked.
            for (int i = 0; i < 4; i++) {
                TagTemplateEntity listed = adapter.getData().get(i).entity;
                if (listed.tagTemplateID == template.tagTemplateID) {
                    mine = i;
                } else if (listed.tagTemplateID != LQKConfiguration.getInstance().getTemplateId()) {
                    assertTrue(listed.tagTemplateName, mine >= 0);
                }
            }

            // Selects the new template's tile and confirms the choice with the title bar button.
            PrinterPage.tap(grid, mine);
            PrinterPage.titleRight(list);
            PrinterPage.returnResult(list, settings);
            // The confirmed choice is stored as the current template id.
            assertEquals(template.tagTemplateID, LQKConfiguration.getInstance().getTemplateId());
            settings.findViewById(R.id.btn_test_print).performClick();
            // Waits for PRINT in the received text before checking the SIZE and GAP lines.
            waitFor(() -> labels.text().contains("PRINT"));
            assertTrue(labels.text(), labels.text().contains("SIZE 50 mm,30 mm") && labels.text().contains("GAP 3 mm"));
            // barcode decodes the Code 128 image in the first BITMAP command the printer received.
            assertEquals("6900000000001", PrinterPage.barcode(labels.bytes()));
        }
    }

    @Test
    public void aTemplateListClosedWhileItLoadsIsLeftAlone() throws Exception {
        TagPreviewActivity settings = PrinterPage.row(PrinterPage.open(session), R.id.usage_tag);
        settings.findViewById(R.id.layout_tag_template).performClick();
        // Takes the intent that the row click would start, so a separate list activity can be
        // built from it and driven through its lifecycle by hand.
        Intent open = Shadows.shadowOf(settings).getNextStartedActivity();
        ActivityController<TagTemplateListActivity> closed = Robolectric.buildActivity(TagTemplateListActivity.class, open).create().start().postCreate(null).resume();
        TagTemplateListAdapter closedAdapter = (TagTemplateListAdapter) ((RecyclerView) closed.get().findViewById(R.id.rv_temp_list)).getAdapter();
        // Destroyed right after resume, while its load may still be running.
        closed.pause().stop().destroy();

        // opened again, the list loads as before; the closed screen gets nothing
        settings.findViewById(R.id.layout_tag_template).performClick();
        TagTemplateListActivity list = Screens.follow(settings);
        TagTemplateListAdapter adapter = (TagTemplateListAdapter) ((RecyclerView) list.findViewById(R.id.rv_temp_list)).getAdapter();
        waitFor(() -> adapter.getItemCount() == 4);
        // Checked only after the second list has loaded, so any result sent to the closed screen
        // has had time to arrive.
        assertEquals(0, closedAdapter.getItemCount());
    }

    @Test
    public void aBuiltInTemplateEditedInItsEditorKeepsTheChangedFields() throws Exception {
        TagPreviewActivity settings = PrinterPage.row(PrinterPage.open(session), R.id.usage_tag);
        settings.findViewById(R.id.layout_tag_template).performClick();
        TagTemplateListActivity list = Screens.follow(settings);
        RecyclerView grid = list.findViewById(R.id.rv_temp_list);
        TagTemplateListAdapter adapter = (TagTemplateListAdapter) grid.getAdapter();
        waitFor(() -> adapter.getItemCount() == 4);
        // Tile 0 is taken as a built-in template; its id is used to reload the template after the
        // edit.
        long builtIn = adapter.getData().get(0).entity.tagTemplateID;

        // Taps the edit view inside tile 0, not the tile itself, and this opens the full editor.
        PrinterPage.tap(grid, 0, R.id.tv_edit_tmeplate);
        TagTemplateEditActivity editor = Screens.follow(list);
        ViewGroup fields = editor.findViewById(R.id.ll_tag_template_setting_group_one);
        // Clicks the row titled 售价, found by its text; productPrice is expected to be unchecked
        // afterwards.
        for (int i = 0; i < fields.getChildCount(); i++) {
            if ("售价".contentEquals(((TextView) fields.getChildAt(i).findViewById(R.id.tv_row_title)).getText())) {
                fields.getChildAt(i).performClick();
            }
        }
        Screens.shot(editor, "tag-template-builtin-editor");
        // The toolbar's right button saves, and waitFor polls until the editor is finishing.
        editor.findViewById(com.ixsalia.infrastructure.R.id.ui_tb_right).performClick();
        waitFor(editor::isFinishing);

        // Reloaded from storage by id, so the assertions see what was saved.
        TagTemplateEntity saved = new TagTemplateModel(RuntimeEnvironment.getApplication()).findTemplate(builtIn, false).entity;
        assertFalse(saved.productPrice.isChecked);
        for (TagLabel label : saved.labelList) {
            assertNotEquals("productPrice", label.labelName);
        }
        // The other two product fields keep their checked state.
        assertTrue(saved.productName.isChecked && saved.productBarcode.isChecked);
    }
}
