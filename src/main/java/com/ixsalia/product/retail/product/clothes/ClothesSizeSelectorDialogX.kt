/*
 * Shows a full-screen dialog for picking a clothing size group from a vertical list and one or
 * more sizes from a five-column grid, then hands the choice to a caller-supplied callback on
 * confirm. Group lists arrive from ClothesSizeEditRepository through messageRelay. Each arrival
 * refills the group list, which selects a group, which pushes that group's children into the size
 * grid. Each size tap reports a DataSizeInfo back into selectedGroup. reset() and replaceGroup()
 * request a fresh group list, and the list handler restores selectedGroup through populate().
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.db.entity.ClothesSizeGroup
import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.product.retail.product.clothes.repository.ClothesSizeEditDataSource
import com.ixsalia.product.retail.product.clothes.repository.ClothesSizeEditRepository
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog

/**
 * A group id of -1 means no group was chosen; when the dialog restores a selection, that id falls
 * back to the first group in the list.
 */
class ClothesSizeSelectorDialogX(context: Context)
    : BaseDialog(
    context,
    R.layout.dialog_clothes_size_selector,
    com.ixsalia.db.R.style.dialog_fullscreenTranslucent
) {

    /**
     * The messageRelay subscription in init is the first use, so the repository is created as the
     * dialog is constructed.
     */
    private val respository: ClothesSizeEditRepository by lazy { ClothesSizeEditRepository(context) }

    /**
     * The default does nothing, so confirming without setCallback only dismisses.
     */
    private var callback: (sizeinfo: DataSizeInfo) -> Unit = {}

    private val typeAdapter: SizeTypeAdapter = SizeTypeAdapter(context)
    private val detailAdapter: SizeDetailsAdapter = SizeDetailsAdapter(context)

    /**
     * Holds either the latest selection reported by the size grid or the value given to
     * reset()/replaceGroup(); populate() replays it each time a group list arrives.
     */
    private var selectedGroup: DataSizeInfo = DataSizeInfo()

    private val columnCount = 5

    init {

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // An empty selection is still reported, as the current group id with one default
            // SizeInfo. That value equals the grid's placeholder, so passing it back through
            // populate() selects no size.
            callback.invoke(if (selectedGroup.sizeInfos.isEmpty())
                DataSizeInfo(selectedGroup.groupID, listOf(
                    SizeInfo()
                ))
            else
                selectedGroup
            )
            dismiss()
        }

        findViewById<RecyclerView>(R.id.rv_clothes_size_detail_selector).apply {
            // The decoration gets the same column count as the layout manager so that the spacing
            // follows the grid columns.
            addItemDecoration(GridSpacingItemDecoration(columnCount, 34, true))
            layoutManager = GridLayoutManager(context, columnCount)
            adapter = detailAdapter
            detailAdapter.setCallback {
                selectedGroup = it
            }
        }

        findViewById<RecyclerView>(R.id.rv_clothes_size_type_selector).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // Every group selection, whether from a tap, setItems or selectById, replaces the grid
            // contents and drops its selected sizes.
            typeAdapter.setCallback{ groupId, sizeInfos ->
                detailAdapter.setGroup(groupId, sizeInfos)
            }
            adapter = typeAdapter

        }

        respository.messageRelay.subscribe {
            if (
                it.what == ClothesSizeEditDataSource.eventType.sizeGroupsWhat()
                && it.type == ClothesSizeEditDataSource.eventType.sizeGroupsType()
            ) {
                // 尺码数据源发出的是 SizeGroup 列表
                (it.obj as List<SizeGroup>).map { group -> ClothesSizeGroup(group.groupId, group.groupName, group.children) }.let {
                    // An empty list is ignored and the previous groups stay on screen. Otherwise
                    // setItems first selects group 0, and populate then moves the selection to
                    // selectedGroup's group and first size.
                    if (it.isNotEmpty()) {
                        typeAdapter.setItems(wrapGroups(it))
                        populate(selectedGroup)
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tv_goto_size_edit).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // The dialog is closed as the edit screen opens; newer groups are only shown after a
            // later reset() or replaceGroup() fetch.
            context.startActivity(Intent(context, ClothesSizeEditActivity::class.java))
            dismiss()
        }

    }

    fun setMultiSelect(b: Boolean) {
        detailAdapter.setMultiSelect(b)
    }

    override fun show() {
        // This is applied on every show, so a tap outside never dismisses the dialog.
        setCanceledOnTouchOutside(false)
        super.show()
    }

    /**
     * Only sizeInfos[0] is restored, even in multi-select mode. Example: DataSizeInfo(-1,
     * [SizeInfo()]) selects the first group, then selectSize returns early on the placeholder,
     * leaving no size selected.
     */
    fun populate(dataSizeInfo: DataSizeInfo) {
        // If no group has this id, every group row ends unselected and no callback fires, so the
        // grid keeps the group it last received.
        typeAdapter.selectById(dataSizeInfo.groupID)
        detailAdapter.apply {
            clearSelection()
            if (dataSizeInfo.sizeInfos.isNotEmpty()) {
                selectSize(dataSizeInfo.sizeInfos[0])
            }
        }
    }

    /**
     * Clears the grid at once. The selectedGroup set here is what populate sees when the requested
     * group list is handled, and it restores the first group with no size.
     */
    fun reset() {
        detailAdapter.clearSelection()
        respository.fetchSizeGroups()
        selectedGroup = DataSizeInfo(-1L, listOf(SizeInfo()))
    }

    fun replaceGroup(dataSizeInfo: DataSizeInfo) {
        //refresh from outside
        respository.fetchSizeGroups()
        //notify inside in populate()
        selectedGroup = dataSizeInfo
    }

    fun setCallback(callback: (sizeinfo: DataSizeInfo) -> Unit) {
        this.callback = callback
    }

    /**
     * Every wrapped group starts unselected; setItems then marks one.
     */
    fun wrapGroups(source: List<ClothesSizeGroup>): List<DataGroup> {
        return source.map {
            DataGroup(false, it)
        }
    }

    data class DataGroup(
        val selected: Boolean,
        val data: ClothesSizeGroup
    )

    /**
     * sizeInfos may be empty, which confirm turns into a single default SizeInfo.
     */
    data class DataSizeInfo(
        val groupID: Long = -1L,
        val sizeInfos: List<SizeInfo> = mutableListOf()
    )

    /**
     * Rows are immutable DataGroups. Selection is changed by swapping a row for a copy, and after
     * selectGroup or selectById at most one row is marked.
     */
    class SizeTypeAdapter : RecyclerView.Adapter<SizeHolder> {

        private val context: Context
        private lateinit var callback: (groupId: Long, List<SizeInfo>) -> Unit

        constructor(context: Context) {
            this.context = context
        }

        fun setCallback(callback: (groupId: Long, sizeinfo: List<SizeInfo>) -> Unit) {
            this.callback = callback
        }

        private val items = mutableListOf<DataGroup>()

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(data: List<DataGroup>) {
            items.clear()
            items.addAll(data)
            // The callback fires here, before the rows are redrawn, so the grid is filled with
            // group 0's children during setItems.
            if (data.isNotEmpty()) selectGroup(data[0])
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SizeHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_dialog_clothes_size_type, null)


            return SizeHolder(view)
        }

        fun selectById(groupId: Long) {
            clearSelection()
            if (groupId == -1L) {
                // The -1 fallback reads items[0], so it needs a non-empty list; the relay handler
                // only reaches it after its isNotEmpty check.
                selectGroup(items[0])
                return
            }
            items.size.also {
                for (i in 0..it - 1) {
                    if (items[i].data.groupID == groupId) {
                        val temp = items[i].copy(selected = true)
                        // Inserting the copy at i and then removing i + 1 replaces the row in
                        // place, the same as items[i] = temp.
                        items.add(i, temp)
                        items.removeAt(i + 1)
                        callback?.invoke(temp.data.groupID, temp.data.children)
                        notifyDataSetChanged()
                        return
                    }
                }
            }
        }

        fun selectGroup(group: DataGroup) {
            clearSelection()

            items.size.also {
                for (i in 0..it - 1) {
                    // Rows are matched by groupID, not by reference, so a DataGroup captured by an
                    // older bind still finds its current row.
                    if (items[i].data.groupID == group.data.groupID) {
                        val temp = items[i].copy(selected = true)
                        items.add(i, temp)
                        items.removeAt(i + 1)
                        callback?.invoke(temp.data.groupID, temp.data.children)
                        notifyDataSetChanged()
                        return
                    }
                }
            }

        }

        fun clearSelection() {
            items.size.also {
                for (i in 0..it - 1) {
                    items.add(i, items[i].copy(selected = false))
                    items.removeAt(i + 1)
                    notifyDataSetChanged()
                }
            }
        }

        override fun onBindViewHolder(holder: SizeHolder, position: Int) {
            val item = items[position]
            holder.name.text = item.data.groupName

            holder.itemView.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                selectGroup(item)
            }
            holder.name.isSelected = item.selected
        }
    }

    /**
     * items holds each size of the current group with its selected flag, and selectedItems holds
     * the selected copies in tap order. setGroup and clearSelection empty selectedItems; setGroup
     * also replaces items.
     */
    class SizeDetailsAdapter : RecyclerView.Adapter<SizeHolder> {

        private val context: Context
        private lateinit var callback: (data: DataSizeInfo) -> Unit
        private val selectedItems = mutableListOf<SizeInfo>()
        private val items = mutableListOf<SizeInfo>()
        /**
         * This is compared with equals, so any SizeInfo equal to a default-constructed one counts
         * as no size.
         */
        private val placeholder = SizeInfo()
        private var groupId = -1L
        private var multiSelect = true

        constructor(context: Context) {
            this.context = context
        }

        fun setCallback(callback: (data: DataSizeInfo) -> Unit) {
            this.callback = callback
        }

        fun setGroup(groupId: Long, data: List<SizeInfo>) {
            this.groupId = groupId
            // Sizes chosen in the group shown before are not carried into this one.
            selectedItems.clear()
            items.clear()
            items.addAll(
                data
            )
            notifyDataSetChanged()
        }


        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): SizeHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_dialog_clothes_size_detail, null)


            return SizeHolder(view)
        }

        fun setMultiSelect(b: Boolean) {
            multiSelect = b
        }

        fun selectSize(sizeInfo: SizeInfo) {
            // The placeholder returns before the callback, so selectedGroup is left unchanged.
            if (sizeInfo == placeholder) return
            items.size.also {
                for (i in 0..it - 1) {
                    // Sizes are matched by code; only the first matching row is selected, because
                    // of the break below.
                    if (items[i].code == sizeInfo.code) {
                        if (!multiSelect)
                            clearSelection()
                        val temp = items[i].copy(selected = true)
                        items.add(i, temp)
                        items.removeAt(i + 1)
                        notifyDataSetChanged()
                        // In single-select mode clearSelection has just emptied selectedItems, so
                        // the list never holds more than one size.
                        if (multiSelect || selectedItems.isEmpty()) selectedItems.add(temp)
                        break
                    }
                }
            }

            // The callback gets a copy of selectedItems, so later selection changes or
            // clearSelection() leave the sizeInfos already handed out, selectedGroup included, as
            // they were.
            callback?.invoke(
                DataSizeInfo(
                    groupId,
                    selectedItems.toList()
                )
            )
        }

        /**
         * Removes every selected item whose code matches the given one.
         * @param info target
         */
        private fun removeSelected(info: SizeInfo) {
            selectedItems.apply {
                val iter = iterator()
                while (iter.hasNext()) {
                    val element = iter.next()
                    if (element.code == info.code) {
                        iter.remove()
                    }
                }
            }
        }

        /**
         * There is no break, so every row with this code is unselected, and removeSelected drops
         * every selected entry with it. The callback fires even when nothing matched.
         */
        fun deselectSize(sizeInfo: SizeInfo) {
            items.size.also {
                for (i in 0..it - 1) {
                    if (items[i].code == sizeInfo.code) {
                        val temp = items[i].copy(selected = false)
                        items.add(i, temp)
                        items.removeAt(i + 1)
                        removeSelected(sizeInfo)
                        notifyDataSetChanged()
                    }
                }
            }
            callback.invoke(
                DataSizeInfo(
                    groupId,
                    selectedItems.toList()
                )
            )
        }

        fun clearSelection() {
            items.size.also {
                for (i in 0..it - 1) {
                    items.add(i, items[i].copy(selected = false))
                    items.removeAt(i + 1)
                    notifyDataSetChanged()
                }
            }
            // No callback fires here, so the dialog's selectedGroup keeps its previous value.
            selectedItems.clear()
        }

        override fun onBindViewHolder(holder: SizeHolder, position: Int) {
            val item = items[position]
            holder.name.text = item.name

            holder.itemView.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                // contains uses data-class equality, which includes the selected flag. A selected
                // row was rebound with the same selected=true copy stored in selectedItems, so
                // tapping it again deselects it.
                if (selectedItems.contains(item)) deselectSize(item)
                else selectSize(items[position])
            }

            // Here the whole row view carries the selected state, whereas the group list marks
            // only the name text.
            holder.itemView.isSelected = items[position].selected
        }

    }

    class SizeHolder : RecyclerView.ViewHolder {

        val name: TextView


        constructor(itemView: View) : super(itemView) {
            // The name view is looked up once per holder and reused on every bind.
            name = itemView.findViewById(com.ixsalia.takeaway.R.id.tv_name)

        }
    }
}
