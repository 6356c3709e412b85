/*
 * Single-choice text dialog whose options may come in groups. flatten joins the groups into one
 * list for OptionDialog. The constructor records each option's index within its group. mapPosition
 * then reports that index to the listener and to the bound TextView's tag.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;

import androidx.annotation.ArrayRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文字选项的单选对话框。
 * 选项可以分组（CharSequence[][]），列表中各组依次排列，回调给出的是选项在本组内的位置。
 */
public class SingleChoiceDialog extends OptionDialog<CharSequence> {
    /** 每个选项在本组内的位置 */
    private final List<Integer> indexInGroup = new ArrayList<>();

    /** 选项为字符串数组资源 */
    public SingleChoiceDialog(Context context, @ArrayRes int itemsId, OnItemSelectListener<CharSequence> listener) {
        // Loads the options with getTextArray, so styled text in the resource is kept.
        this(context, context.getResources().getTextArray(itemsId), listener);
    }

    public SingleChoiceDialog(Context context, CharSequence[] items, OnItemSelectListener<CharSequence> listener) {
        // A single group, so the index within the group equals the list position.
        this(context, new CharSequence[][]{items}, listener);
    }

    public SingleChoiceDialog(Context context, CharSequence[][] groups, OnItemSelectListener<CharSequence> listener) {
        super(context, flatten(groups), listener, false);
        // For example, groups {a, b} and {c} give indexInGroup [0, 1, 0], so choosing "c" at list
        // position 2 reports 0.
        for (CharSequence[] group : groups) {
            for (int i = 0; i < group.length; i++) {
                indexInGroup.add(i);
            }
        }
    }

    private static List<CharSequence> flatten(CharSequence[][] groups) {
        List<CharSequence> all = new ArrayList<>();
        for (CharSequence[] group : groups) {
            all.addAll(Arrays.asList(group));
        }
        return all;
    }

    @Override
    protected CharSequence getItemText(int position, CharSequence item) {
        return item;
    }

    @Override
    protected long getItemId(int position, CharSequence item) {
        // The id is the list position, so setSelectedId behaves like setSelectedPosition.
        return position;
    }

    @Override
    protected int mapPosition(int position) {
        return indexInGroup.get(position);
    }
}
