/*
 * Shows clothing size groups in a vertical list and the sizes of the selected group in a
 * six-column grid, and sends every create, edit and delete action through one shared size dialog
 * to the repository. Data moves from repository.fetchSizeGroups into messageRelay: a successful
 * query result is wrapped into DataGroup rows for the type adapter, and that adapter's selection
 * callback pushes the chosen group's children into the details adapter. The subscription is set up
 * before the first fetch is issued. The international and pants groups are treated as fixed: the
 * grid gives them no add cell, and their sizes open no edit form.
 */
package com.ixsalia.product.retail.product.clothes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.SizeCodes
import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo
import com.ixsalia.product.clothessize.ClothesSizeDialog
import com.ixsalia.product.retail.product.clothes.repository.ClothesSizeEditDataSource
import com.ixsalia.product.retail.product.clothes.repository.ClothesSizeEditRepository
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.util.StringUtil
import com.ixsalia.util.common.ToastUtil

import io.reactivex.functions.Consumer


class ClothesSizeEditActivity : ActivityRoot() {
    // 布局 activity_clothes_size_edit 中的控件
    private val rv_size_details: RecyclerView get() = findViewById(R.id.rv_size_details)
    /**
     * Like the other view properties, this getter calls findViewById on each access instead of
     * caching the view.
     */
    private val rv_size_type: RecyclerView get() = findViewById(R.id.rv_size_type)
    private val ll_size_type_add: View get() = findViewById(R.id.ll_size_type_add)
    /**
     * One dialog instance serves both adapters and the add button, so the saved event can close
     * whichever form is open.
     */
    private val sizeCreateDialog by lazy {
        ClothesSizeDialog(activity)
    }

    private val repository by lazy {
        ClothesSizeEditRepository(activity)
    }

    /**
     * Immutable, so changing a row's selection means swapping the list element for a copy.
     */
    data class DataGroup(
        val selected: Boolean,
        val sizeGroup: SizeGroup
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_clothes_size_edit)
        setTitleTextView(com.ixsalia.vip.R.string.clothes_size)
        rv_size_details
            .addItemDecoration(GridSpacingItemDecoration(6, 45, true))
        rv_size_details
            .layoutManager = GridLayoutManager(activity, 6)
        val detailAdapter = SizeDetailsAdapter(activity)
        rv_size_details.adapter = detailAdapter
        rv_size_type
            .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        /**
         * The callback runs whenever a group becomes selected, and it feeds the details grid.
         */
        val sizeTypeAdapter = SizeTypeAdapter(
            activity,
            mutableListOf()
        ) {
            if (it.groupId.toString().isNotEmpty()) {
                // The grid also keeps the group's id and name, which its add and edit forms
                // receive later.
                detailAdapter.updateGroup(it.groupId.toString(), it.children, it.groupName)
            }
        }
        rv_size_type.adapter = sizeTypeAdapter

        /**
         * Events are told apart by msg.what, and loading start and end are ignored.
         */
        repository.messageRelay.subscribe(Consumer<HandlerMessage> { msg ->
            when {
                msg.what == ClothesSizeEditDataSource.eventType.loadingStart()
                        || msg.what == ClothesSizeEditDataSource.eventType.loadingEnd() -> {
                }
                (msg.what == ClothesSizeEditDataSource.eventType.saved()) -> {
                    // Saving only closes the dialog. The group list is refreshed by a later
                    // queried event, not by this branch.
                    if (sizeCreateDialog.isShowing) {
                        sizeCreateDialog.cancel()
                    }
                }
                (msg.what == ClothesSizeEditDataSource.eventType.queried()) -> {
                    when (msg.type) {
                        // msg.obj is taken as the list of groups. replaceData restores the earlier
                        // selection by id, or selects the first row.
                        ClothesSizeEditDataSource.eventType.success() -> sizeTypeAdapter.replaceData(getSizeTypes(msg.obj as MutableList<SizeGroup>))
                        else -> {
                            toast(msg.obj.toString())
                            // A change was saved: its message is shown and the groups are
                            // fetched again.
                            repository.fetchSizeGroups()
                        }
                    }
                }
                (msg.what == ClothesSizeEditDataSource.eventType.failed()) -> toast(msg.obj.toString())
            }
        })

        repository.fetchSizeGroups()

        /**
         * Each dialog action maps to one repository call. Its outcome comes back as a message on
         * messageRelay, not as a return value.
         */
        sizeCreateDialog.apply {
            setCreateListener {
                repository.createSizeInfo(it, true)
            }
            setUpdateSizeDetailListener { id, info ->
                repository.updateSizeInfo(id, info)
            }
            setUpdateTypeListener {
                repository.updateSizeGroup(it)
            }
            setDeleteSizeDetailListener {
                repository.deleteSizeInfo(it)
            }
            setDeleteTypeListener {
                repository.deleteSizeGroup(it)
            }
        }

        /**
         * Opens the dialog's form for creating a new size type.
         */
        ll_size_type_add.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            sizeCreateDialog.showCreateType()
        }
    }

    class SizeTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeUpdate = itemView.findViewById<View>(com.ixsalia.db.R.id.type_update)
        val typeName = itemView.findViewById<TextView>(R.id.tv_type_name)
    }

    /**
     * Mutates the list it is given. selectedGroup remembers the last chosen row so that later
     * replaceData calls can select it again.
     */
    inner class SizeTypeAdapter(
        val context: Context,
        val data: MutableList<DataGroup>,
        private val callback: (SizeGroup) -> Unit
    ) : RecyclerView.Adapter<SizeTypeHolder>() {
        private var selectedGroup: DataGroup? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeTypeHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_clothes_size_type, null)
            return SizeTypeHolder(view)
        }

        /**
         * Replaces each element in place: inserting the copy at position pushes the old element to
         * position + 1, which removeAt then drops, so the size never changes. For example, [A*, B]
         * at position 0 becomes [A, A*, B] and then [A, B].
         */
        private fun deselectAll() {
            for (position in 0..data.size - 1) {
                data.add(position, data[position].copy(selected = false))
                data.removeAt(position + 1)
            }
        }

        /**
         * With an empty list nothing happens and the details grid keeps its old contents.
         * Otherwise the callback runs once inside selectGroup and again here, both times with the
         * first group.
         */
        fun selectDefault() {
            if (data.isEmpty()) {
                return
            }

            selectGroup(data[0])
            callback(data[0].sizeGroup)
        }

        /**
         * Rows are matched by groupId, not by object identity, so a selection kept from before
         * replaceData still finds its fresh row. If no row matches, for example after that group
         * was deleted, the first row is selected instead. Only one row is left selected.
         */
        fun selectGroup(group: DataGroup) {
            deselectAll()
            for (position in 0..data.size - 1) {
                data[position].let {
                    if (it.sizeGroup.groupId == group.sizeGroup.groupId) {
                        val species = it.copy(selected = true)
                        selectedGroup = species
                        data.add(position, species)
                        data.removeAt(position + 1)
                        callback(species.sizeGroup)
                        notifyDataSetChanged()
                        return
                    }
                }
            }
            selectDefault()
        }

        // Every group type is allowed; the comparison result is not used.
        fun isSelectableCode(id: Long): Boolean {
            if (id != SizeCodes.internationalGroupId()) {
                id.compareTo(SizeCodes.pantsGroupId())
            }
            return true
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The incoming rows are copied into the adapter's own list, so the caller's list is not
         * kept.
         */
        fun replaceData(data: List<DataGroup>) {
            this.data.clear()
            this.data.addAll(data)
            if (selectedGroup == null) {
                selectDefault()
            } else {
                selectGroup(selectedGroup!!)
            }
        }

        /**
         * The click listeners capture position at bind time. The row and its edit control both get
         * the selected state.
         */
        override fun onBindViewHolder(holder: SizeTypeHolder, position: Int) {
            holder.itemView.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                selectGroup(data[position])
            }
            if (data[position].selected) {
                holder.itemView.isSelected = true
                holder.typeUpdate.isSelected = true
            } else {
                holder.itemView.isSelected = false
                holder.typeUpdate.isSelected = false
            }

            holder.typeUpdate.setOnClickListener {
                TrackViewHelper.trackViewOnClick(it)
                // If the check passes, the edit form receives the group's name and its id as a
                // string.
                if (isSelectableCode(data[position].sizeGroup.groupId)) {
                    sizeCreateDialog.showEditType(
                        data[position].sizeGroup.groupName, data[position].sizeGroup.groupId.toString()
                    )
                } else {
                    ToastUtil.showToast(context, com.ixsalia.vip.R.string.fix_clothes_size_type_cannot_be_update)
                }
            }

            // The built-in international and pants groups show localized labels when
            // StringUtil.isNull accepts their name. Every other group shows its stored name.
            if (SizeCodes.internationalGroupId() == data[position].sizeGroup.groupId
                && StringUtil.isNull(data[position].sizeGroup.groupName)) {
                holder.typeName.text = getString(com.ixsalia.db.R.string.international_size)
            } else if (SizeCodes.pantsGroupId() == data[position].sizeGroup.groupId
                && StringUtil.isNull(data[position].sizeGroup.groupName)) {
                holder.typeName.text = getString(com.ixsalia.db.R.string.clothes_size_pants)
            } else {
                holder.typeName.text = data[position].sizeGroup.groupName
            }
        }
    }

    /**
     * Wraps each group as an unselected row, keeping the source order. The selection is applied
     * afterwards by replaceData.
     */
    fun getSizeTypes(source: List<SizeGroup>): MutableList<DataGroup> {
        val list = mutableListOf<DataGroup>()
        source.forEach {
            list.add(DataGroup(false, it))
        }
        return list
    }

    class SizeDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val detailSizeName = itemView.findViewById<TextView>(R.id.tv_size_detail_name)
    }

    /**
     * groupId starts as the international group, so until updateGroup runs the grid counts as not
     * editable and shows no add cell.
     */
    inner class SizeDetailsAdapter(val context: Context) :
        RecyclerView.Adapter<SizeDetailHolder>() {
        /**
         * View-type codes returned by getItemViewType: 1 for a size cell and 0 for the trailing
         * add cell.
         */
        private val detailType = 1
        private val addType = 0
        val data: MutableList<SizeInfo> = mutableListOf()
        var groupId = SizeCodes.internationalGroupId().toString()
        var groupName = ""

        fun updateGroup(groupID: String, data: List<SizeInfo>, groupName: String) {
            this.data.clear()
            this.data.addAll(data)
            this.groupId = groupID
            this.groupName = groupName
            notifyDataSetChanged()
        }

        /**
         * An editable group gets one extra cell at the end. With 4 sizes in a custom group the
         * count is 5 and position 4 is the add cell. The international group with 4 sizes has a
         * count of 4.
         */
        override fun getItemCount(): Int {
            return if (!isEditableGroup()) {
                data.size
            } else {
                data.size + 1
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Only the position just past the last size can be the add cell, and only for an
            // editable group.
            return if (position == (data.size) && isEditableGroup()) {
                addType
            } else {
                detailType
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeDetailHolder {
            return if (viewType == addType) {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_clothes_size_add, null)
                SizeDetailHolder(view)
            } else {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_clothes_size_detail, null)
                SizeDetailHolder(view)
            }
        }

        override fun onBindViewHolder(holder: SizeDetailHolder, position: Int) {
            // Editability is checked again when the cell is clicked, not only when it is bound.
            if (getItemViewType(position) == addType) {
                holder.itemView.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(it)
                    if (isEditableGroup()) {
                        sizeCreateDialog.showCreateSize(groupName, groupId)
                    } else {
                        ToastUtil.showToast(context, com.ixsalia.vip.R.string.fix_clothes_size_detail_cannot_be_update)
                    }
                }
            } else {
                // These two size codes are shown with a fixed label
                if (data[position].code == 1536557219016L || data[position].code == 1536557219017L) {
                    holder.detailSizeName.text = getString(com.ixsalia.vip.R.string.clothes_size_pants_avg)
                } else {
                    holder.detailSizeName.text = data[position].name
                }
                // For an editable group, the edit form receives the group id, the size name and
                // the size code as a string.
                holder.itemView.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(it)
                    if (!isEditableGroup()) {
                        ToastUtil.showToast(context, com.ixsalia.vip.R.string.fix_clothes_size_detail_cannot_be_update)
                    } else {
                        sizeCreateDialog.showEditSize(
                            groupId, data[position].name, data[position].code.toString()
                        )
                    }
                }
            }
        }

        /**
         * groupId is stored as a string and parsed on every call. It is only ever assigned from
         * Long.toString results here, so it parses back to the same number.
         */
        fun isEditableGroup(): Boolean {
            return groupId.toLong() != SizeCodes.internationalGroupId() && groupId.toLong() != SizeCodes.pantsGroupId()
        }
    }

    /**
     * Shows the message text passed in through ToastUtil, using this activity.
     */
    fun toast(message: String) {
        ToastUtil.showToast(activity, message)
    }
}
