/*
 * Lists label templates with three view types. Types 0 and 1 show a thumbnail, the name with
 * width*height, a default marker and the selected highlight. Type 2 uses the add-new layout and
 * binds nothing. Selection is keyed by selectedTemplateId, while selectedPosition and
 * defaultPosition start at -1 and are learned from the first bound row that matches, then moved by
 * selectPosition or updateSelectedPosition.
 */
package com.ixsalia.print.selflabel.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.print.selflabel.editor.util.TemplateDirectories;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateItem;
import com.ixsalia.rhodolite.R;

import java.util.List;

public class TagTemplateListAdapter extends BaseMultiItemQuickAdapter<TagTemplateItem, BaseViewHolder> {

	/**
	 * -1 means not yet known; bindSelectedState fills it from the first bound row whose id
	 * matches.
	 */
	private int selectedPosition = -1;
	private int lastSelectedPosition;
	private int defaultPosition = -1;
	private int lastDefaultPosition;

	/**
	 * Starts at 0; the value -1 turns off selection highlighting entirely in bindSelectedState.
	 */
	private long selectedTemplateId;

	public TagTemplateListAdapter(Context context, List<TagTemplateItem> data) {
		super(data);
		mContext = context.getApplicationContext();
        addItemType(0, R.layout.item_template_list);
        addItemType(1, R.layout.item_template_list);
        addItemType(2, R.layout.item_template_list_add_new);
		mContext.getResources().obtainTypedArray(R.array.tag_template_list_image).recycle();
	}

	@Override
	protected void convert(BaseViewHolder helper, TagTemplateItem item) {
		TagTemplateEntity entity = item.entity;
		switch (helper.getItemViewType()){
            case 0:{
                // Type 0 thumbnails live under tagTemplate/<id>, while type 1 uses the bare id as
                // the directory.
                String thumbnailPath = TemplateDirectories.getPath(false, String.format("tagTemplate/%s",item.entity.tagTemplateID),mContext) + "thumbnail.jpg";
                ImageView pictureView = helper.getView(R.id.iv_template);
                // Memory and disk caches are skipped, so a thumbnail rewritten at the same path
                // shows its new content on the next bind.
                Glide.with(mContext).load(thumbnailPath)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(pictureView);
                helper.addOnClickListener(R.id.tv_edit_tmeplate);
                helper.setText(R.id.tv_template_name,String.format("%s(%d*%d)",item.entity.tagTemplateName
                        ,item.entity.sizeWidth,
                        item.entity.sizeHigh));
                // The default marker comes from the stored default template id; the first matching
                // row records its adapter position.
                boolean isDefaultTag = LQKConfiguration.getInstance().getDefaultTagTemplateId()==item.entity.tagTemplateID;
                helper.setVisible(R.id.tv_default_select,isDefaultTag);
                if (isDefaultTag&&defaultPosition<0){
                    setDefaultPosition(helper.getAdapterPosition());
                }
                bindSelectedState(helper, entity);
            }
            break;
            case 1:{

                String thumbnailPath =  TemplateDirectories.getPath(false, item.entity.tagTemplateID+"",mContext) + "thumbnail.jpg";

                ImageView pictureView = helper.getView(R.id.iv_template);
                Glide.with(mContext).load(thumbnailPath)
                        .skipMemoryCache(true)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(pictureView);
                helper.addOnClickListener(R.id.tv_edit_tmeplate);
                helper.setText(R.id.tv_template_name,String.format("%s(%d*%d)",item.entity.tagTemplateName
                		,item.entity.sizeWidth,
                		item.entity.sizeHigh));
                        boolean isDefaultTag = LQKConfiguration.getInstance().getDefaultTagTemplateId()==item.entity.tagTemplateID;
                helper.setVisible(R.id.tv_default_select,isDefaultTag);
				if (isDefaultTag&&defaultPosition<0){
					setDefaultPosition(helper.getAdapterPosition());
				}
                bindSelectedState(helper, entity);
            }
            break;
			default:
				break;
		}
	}

	public void setDefaultPosition(int defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	/**
	 * Refreshes the old selected and old default rows, then makes the new position both selected
	 * and default and refreshes it.
	 */
	public void selectPosition(int selectedPosition) {
		lastSelectedPosition = this.selectedPosition;
		lastDefaultPosition = this.defaultPosition;

		notifyItemChanged(lastSelectedPosition);
		notifyItemChanged(lastDefaultPosition);

		this.selectedPosition = selectedPosition;
		this.defaultPosition = selectedPosition;

		notifyItemChanged(this.selectedPosition);
	}

	/**
	 * Moves only the selection; defaultPosition is left unchanged.
	 */
	public void updateSelectedPosition(int selectedPosition) {
		lastSelectedPosition = this.selectedPosition;

		notifyItemChanged(lastSelectedPosition);

		this.selectedPosition = selectedPosition;
		notifyItemChanged(this.selectedPosition);
	}

	/**
	 * Highlights the name and the check icon through their activated state.
	 */
	private void bindSelectedState(BaseViewHolder helper, TagTemplateEntity entity) {
		if (selectedTemplateId != -1) {
			final boolean selected = entity.tagTemplateID == selectedTemplateId;
			if (selected && selectedPosition < 0) {
				setSelectedPosition(helper.getAdapterPosition());
			}
			helper.getView(R.id.tv_template_name).setActivated(selected);
			helper.getView(R.id.iv_template_select).setActivated(selected);
		}
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public long getSelectedTemplateId() {
		return selectedTemplateId;
	}

	/**
	 * Does not reset selectedPosition or refresh any rows; rows change only when they are next
	 * bound or notified.
	 */
	public void setSelectedTemplateId(long templateId) {
		selectedTemplateId = templateId;
	}
}
