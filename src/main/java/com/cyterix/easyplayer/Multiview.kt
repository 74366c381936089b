/*
 * Shows two to four live channels at once, each in a focusable pane on the scaled stage with its
 * own PlayerView in the video layer. showMultiviewPlayback keeps several maps keyed by slot index
 * (players, video views, pane frames, badges, titles, errors), and a rebuild closure recreates the
 * panes whenever the layout count changes or two slots are swapped. Only one slot plays audio at a
 * time, and that slot follows focus or touch. Channels are chosen in a two-list picker dialog that
 * loads the live catalog when it is not cached. showChoiceMenu is a single-choice dialog, and
 * multiviewResizeMode turns the stored sizing choice into a PlayerView resize mode.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

fun NNActivity.showMultiviewPlayback() {
    // When Multiview is switched off, the home screen is shown instead and nothing below runs.
    if (!multiviewVisible) return showHome()
    scene("multi", { showHome() }) { showMultiviewPlayback() }
        // Stored channels whose category the live category rule no longer allows are dropped
        // first, so a pane never starts a hidden channel.
        val categoryRule = categoryVisibility("live");multiChannels.entries.removeAll { !categoryRule.allows(it.value.category) };ui.setBackgroundColor(Color.BLACK);ui.waves.visibility=View.GONE;ui.waves.showBottom=false;ui.waves.invalidate()
        // The stored count is clamped to the supported layouts, so a stored 6 becomes 4 and a
        // stored 0 becomes 2.
        var layoutCount = prefs.getInt("multi_count",2).coerceIn(2,4)
        // All of these maps use the slot index as key, so slot 0 is always the first box, frame
        // and player. linkedMapOf keeps insertion order for iteration.
        val players = linkedMapOf<Int, ExoPlayer>()
        val videos = linkedMapOf<Int, PlayerView>()
        val frames = linkedMapOf<Int, MultiPaneFrame>()
        val loadBadges = linkedMapOf<Int, TextView>()
        val paneTitles = linkedMapOf<Int, TextView>()
        val errors = linkedMapOf<Int, String>()
        // This is a var because rebuild recomputes it when the layout count changes, and
        // positionVideos always reads the current value.
        var boxes = MultiviewLayout.boxes(layoutCount, ui.dw, ui.dh)
        // The revision captured here is compared by isMultiviewValid, so callbacks that finish
        // after the screen changed do nothing.
        val token = revision

        // Callbacks from an earlier screen or a rebuilt activity must not touch this one.
        fun isMultiviewValid(expected: Int): Boolean = !isDestroyed && revision == expected && screen == "multi"

        val videoLayer = ui.videoLayer
        // Converts stage units to screen pixels. Both axes use stage.scaleX, including the top
        // margin below.
        fun Int.paintedPixels(): Int = (this * stage.scaleX).toInt()
        fun placeVideo(box: LayoutBox, video: PlayerView) {
            // Each video is inset 3 units on every side, so 6 units come off each dimension. For
            // example, a 640-unit box at scale 1.5 gives (640-6)*1.5 = 951 px. The result is never
            // below 1 px.
            val width = (box.width - 6).paintedPixels().coerceAtLeast(1)
            val height = (box.height - 6).paintedPixels().coerceAtLeast(1)
            video.layoutParams = FrameLayout.LayoutParams(width,height).apply {
                // The margins add the stage translation to the scaled, inset box origin. For
                // example, translationX 20, box.x 0 and scale 1.5 give 20 + 3*1.5 = 24 px.
                leftMargin = (stage.translationX + (box.x + 3) * stage.scaleX).toInt(); topMargin = (stage.translationY + (box.y + 3) * stage.scaleX).toInt()
            }
        }

        // Video surfaces live in the video layer and follow the scaled, translated stage panes.
        fun positionVideos() {
            if (!isMultiviewValid(token)) return
            // Box index equals slot index, and slots without a video view are skipped.
            boxes.forEachIndexed { index, box -> videos[index]?.let { placeVideo(box, it) } }
        }
        // Can be called on an empty slot, because every removal just finds nothing. It leaves the
        // pane frame and multiChannels untouched, so the channel stays assigned.
        fun release(index:Int) {
            errors.remove(index)
            players.remove(index)?.also { multiPlayers.remove(it); releaseStream(it) }
            videos.remove(index)?.also { videoLayer.removeView(it) }
        }
        // A size change of the root re-places the surfaces, because the stage scale and
        // translation they depend on follow it. (Placing a video lays the root out again, so
        // re-placing on every layout would never stop.)
        ui.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) positionVideos() }
        fun updateAudio() {
            // The audio slot is recomputed from the occupied slots and the current count before
            // any volume is set.
            multiAudio=MultiviewLayout.audioSlot(multiAudio, multiChannels.keys, layoutCount)
            // Exactly the audio slot plays at full volume and every other player is muted.
            players.forEach { (index, player) -> player.volume = if (index==multiAudio) 1f else 0f }
            frames.forEach { (index,f) ->
                val active=index==multiAudio && multiChannels[index]!=null
                // Focused or pressed panes get a 3 px accent border. Otherwise empty or demo panes
                // get a dark fill, and the audio pane gets a 2 px accent border instead of a 1 px
                // grey one.
                f.background=StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), panel(Color.TRANSPARENT, accent, 14f, 3))
                    addState(intArrayOf(android.R.attr.state_pressed), panel(Color.TRANSPARENT, accent, 14f, 3))
                    addState(IntArray(0), panel(if(multiChannels[index]==null||demo) Color.rgb(10,14,18) else Color.TRANSPARENT, if(active) accent else Color.rgb(48,69,86), 14f, if(active)2 else 1))
                }
                // The badge is shown only when the slot has a channel and an error string. The
                // text falls back to empty.
                loadBadges[index]?.apply { visibility=if(multiChannels[index]!=null && errors[index]!=null) View.VISIBLE else View.GONE; text=errors[index].orEmpty(); setTextColor(if(active)accent else Color.LTGRAY) }
                // Updates the tagged title made in rebuild, giving for example "2 · Add channel"
                // for an empty second slot.
                f.findViewWithTag<TextView>("multi-channel")?.text="${index+1} · ${multiChannels[index]?.name ?: "Add channel"}"
                f.findViewWithTag<View>("audio-indicator")?.visibility = if (active) View.VISIBLE else View.GONE
                f.contentDescription = "Screen ${index + 1}, ${multiChannels[index]?.name ?: "empty"}, ${if(active) "audio on" else "muted"}"
            }
        }
        // Always releases first, so a retry or channel change never leaves two players on one
        // slot. An empty slot stops after the release.
        fun startSlot(index:Int) {
            release(index)
            val ch=multiChannels[index] ?: return
            // In demo mode no player is created, and the pane shows the preview text instead.
            paneTitles[index]?.text = if (demo) "Preview mode - no stream" else ""
            paneTitles[index]?.visibility = if (demo) View.VISIBLE else View.GONE
            if (!demo) {
                // The player view takes no focus or clicks, so D-pad navigation and taps stay with
                // the pane frames. Its resize mode follows the stored sizing choice.
                val video=PlayerView(this).apply { useController=false; isFocusable=false; isClickable=false; resizeMode=multiviewResizeMode(); keepScreenOn=true }
                videos[index]=video
                videoLayer.addView(video)
                // The player callback keeps this slot's status text (null clears it) and restyles
                // the panes, but only while this screen is still current. Each player is also
                // added to multiPlayers.
                val player=newPlayer(true) { status -> if(isMultiviewValid(token)){ if (status == null) errors.remove(index) else errors[index] = status; updateAudio() }}.also{players[index]=it;multiPlayers+=it}
                // Volume is set at creation from multiAudio, so a new stream in a muted slot
                // starts silent.
                video.player=player; installPlaybackFeedback(video, player); player.volume=if(index==multiAudio)1f else 0f
                player.setMediaItem(MediaItem.fromUri(streamUrl(ch,"live"))); player.prepare(); player.play()
            }
            positionVideos(); updateAudio()
        }
        // Builds a dialog with categories on the left (34% of the width) and channels on the right
        // (66%). Picking a channel assigns it to the slot and starts it.
        fun showPicker(index:Int,items:List<Channel>,allCategories:List<Category>) {
            if (!isMultiviewValid(token)) return
            // Sizes in the dialog scale with the stage, but never below half size.
            val dialog=Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); val sx=stage.scaleX.coerceAtLeast(.5f)
            // The dialog covers 86% of the root's width and 83% of its height. This is applied
            // after show().
            val dialogWidth = (ui.width * .86f).toInt()
            val targetHeight = (ui.height * .83f).toInt()
            val pad=(20*sx).toInt(); val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(pad,(18*sx).toInt(),pad,(16*sx).toInt());background=glassPanel(28f*sx,true)}
            root.addView(label("Choose channel · Screen ${index+1}",27f*sx,true),LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(54*sx).toInt()))
            val body=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL}; val categoryTitles=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL}; root.addView(categoryTitles)
            categoryTitles.addView(label("Categories",18f*sx,true),LinearLayout.LayoutParams(0,(34*sx).toInt(),.34f).apply{rightMargin=(14*sx).toInt()})
            categoryTitles.addView(label("Channels",18f*sx,true),LinearLayout.LayoutParams(0,(34*sx).toInt(),.66f)); root.addView(body,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f))
            val cats=ListView(this).apply{divider=ColorDrawable(Color.TRANSPARENT);dividerHeight=(7*sx).toInt();selector=glassRow(accent,false,10f*sx)}
            val channels=ListView(this).apply{divider=ColorDrawable(Color.TRANSPARENT);dividerHeight=(7*sx).toInt();selector=glassRow(accent,false,10f*sx)}
            cats.wrapList(); channels.wrapList()
            body.addView(cats,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,.34f).apply{rightMargin=(14*sx).toInt()})
            val channelPane=FrameLayout(this).also{body.addView(it,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,.66f))}
            channelPane.addView(channels,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT))
            val empty=label("No channels provided",20f*sx,false,Color.LTGRAY).apply{gravity=Gravity.CENTER;visibility=View.GONE}
            channelPane.addView(empty,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT))
            // Only channels allowed by the category rule are grouped. The group keys decide which
            // categories appear.
            val grouped=items.filter{categoryRule.allows(it.category)}.groupBy{it.category}
            // Only categories that have at least one channel are listed. Duplicates by id are
            // removed before ordering.
            val sortedCategories=orderedLiveCategories(allCategories.filter{it.id in grouped}.distinctBy{it.id})
            val favoritesId="@favorites"
            val categories=sortedCategories.toMutableList().also{existing->
                val ids=existing.mapTo(mutableSetOf()){it.id}
                // Categories that have channels but no metadata get a generated name: a blank id
                // becomes "Other channels", and id 7 becomes "Category 7".
                grouped.keys.filter{it !in ids}.forEach{id->existing+=Category(id,if(id.isBlank())"Other channels" else "Category $id")}
                // Favorites is inserted at position 0, so the list is never empty and firstOrNull
                // below always finds it.
                existing.add(0,Category(favoritesId,"★ Favorites"))
            }
            val favoriteItems=orderedFavorites(items.filter{categoryRule.allows(it.category)})
            // The first selection is the category of the slot's current channel, else
            // liveCategory, if either is listed. Otherwise it is the first entry, Favorites.
            val selectedCategory=Ref.ObjectRef<String>().apply{element=(multiChannels[index]?.category ?: liveCategory).takeIf{id->categories.any{it.id==id}} ?: categories.firstOrNull()?.id.orEmpty()}
            var shown=if(selectedCategory.element==favoritesId) favoriteItems else orderLiveChannels(grouped[selectedCategory.element].orEmpty(),selectedCategory.element)
            // The selected category's row is drawn highlighted. chooseCategory refreshes this
            // through notifyDataSetChanged.
            val categoryAdapter=MultiviewCategoryAdapter(categories,this,sx,selectedCategory)
            cats.adapter=categoryAdapter
            // Swaps in a new adapter on every category change and returns the channel list to the
            // top.
            fun renderChannels(){
                shown=if(selectedCategory.element==favoritesId) favoriteItems else orderLiveChannels(grouped[selectedCategory.element].orEmpty(),selectedCategory.element)
                empty.text=if(selectedCategory.element==favoritesId) "No favorite channels yet" else "No channels provided"
                empty.visibility=if(shown.isEmpty()) View.VISIBLE else View.GONE
                channels.adapter=object:BaseAdapter(){
                    override fun getCount(): Int = shown.size
                    override fun getItem(position: Int): Channel = shown[position]
                    override fun getItemId(position: Int): Long = position.toLong()
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                        val view=(convertView as? TextView) ?: label("",20f*sx)
                        view.text=shown[position].name
                        val pad = (14*sx).toInt(); view.setPadding(pad,0,pad,0)
                        view.maxLines = 1; view.ellipsize = TextUtils.TruncateAt.END
                        view.layoutParams=AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(49*sx).toInt())
                        // The channel already in this slot is highlighted, comparing by id.
                        view.background = glassRow(accent, shown[position].id == multiChannels[index]?.id, 10f*sx)
                        return view
                    }
                }
                channels.setSelection(0)
            }
            renderChannels()
            fun chooseCategory(position:Int){
                val category=categories.getOrNull(position) ?: return
                // Re-choosing the current category is ignored, so the channel list doesn't reset
                // while the user is in it.
                if(category.id==selectedCategory.element) return
                selectedCategory.element=category.id
                categoryAdapter.notifyDataSetChanged()
                renderChannels()
            }
            // Selection events are acted on only while the category list has focus. Selection
            // changes made while it lacks focus don't switch category, but D-pad movement in the
            // focused list previews each category.
            cats.onItemSelectedListener=object:AdapterView.OnItemSelectedListener{override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long){if(cats.hasFocus()) chooseCategory(position)};override fun onNothingSelected(parent:AdapterView<*>?){}}
            // A click also moves focus to the channel list, so OK on a category leads straight
            // into its channels.
            cats.setOnItemClickListener{_,_,position,_->chooseCategory(position);channels.requestFocus()}
            // Choosing a channel gives that slot the audio before startSlot, so the new stream
            // starts at full volume, and focus returns to its pane.
            channels.setOnItemClickListener{_,_,position,_->if(isMultiviewValid(token)){multiChannels[index]=shown[position];dialog.dismiss();multiAudio=index;startSlot(index);frames[index]?.requestFocus()}}
            val cancel=label("Cancel",20f*sx,true).apply{gravity=Gravity.CENTER;isFocusable=true;isClickable=true;background=glassRow(accent,false,12f*sx);setOnClickListener{dialog.dismiss()}}
            root.addView(cancel,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(46*sx).toInt()).apply{topMargin=(10*sx).toInt()})
            root.addView(label("OK  Select     ·     Back  Cancel",15f*sx,false,Color.LTGRAY).apply{gravity=Gravity.CENTER},LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(30*sx).toInt()))
            // Generated ids are needed because the focus links below refer to views by id.
            cats.id=View.generateViewId(); channels.id=View.generateViewId(); cancel.id=View.generateViewId()
            cats.nextFocusRightId=channels.id; channels.nextFocusLeftId=cats.id
            cats.nextFocusDownId=cancel.id; channels.nextFocusDownId=cancel.id; cancel.nextFocusUpId=channels.id
            dialog.setContentView(root); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.show(); dialog.window?.setLayout(dialogWidth,targetHeight)
            // If the selected id is not found, -1 is clamped to 0 and the list starts at
            // Favorites.
            cats.setSelection(categories.indexOfFirst{it.id==selectedCategory.element}.coerceAtLeast(0)); cats.requestFocus()
        }
        // Blocks a second fetch while one is running. Repeated picks during loading do nothing.
        var pickerLoading=false
        fun pick(index:Int) {
            val cachedItems=catalogs["live"]; val cachedCategories=categories["live"]
            when {
                // Demo mode always uses the bundled data and never touches the network.
                demo -> showPicker(index,dataCatalog("live"),dataCategories("live"))
                cachedItems!=null&&cachedCategories!=null -> showPicker(index,cachedItems,cachedCategories)
                // Fetches in the background only the half that is missing, fills the cache and
                // then opens the picker. Failure clears the flag and shows the message. Without an
                // account nothing happens.
                !pickerLoading -> account?.also{active->pickerLoading=true;job({(cachedItems?:net.catalog(active,"live")) to (cachedCategories?:net.categories(active,"live"))},{catalog->pickerLoading=false;catalogs["live"]=catalog.first;categories["live"]=catalog.second;showPicker(index,catalog.first,catalog.second)},{pickerLoading=false;message(it)})}
            }
        }
        // The rebuild closure is held in a one-element array, so the menus and pane handlers
        // defined before it can still call it.
        val rebuild = arrayOfNulls<(()->Unit)?>(1)
        var selectedSlot = 0
        val toolbar = FrameLayout(this).apply { background=glassPanel(20f, true); visibility=View.GONE }
        // The toolbar spans the stage width minus 16 units on each side and sits 16 units above
        // the bottom, 110 units tall. It starts hidden.
        place(stage, toolbar, 16, ui.dh-126, ui.dw-32, 110)
        // Leaving the screen clears the stage, which detaches the toolbar: this screen's players
        // are released then and their videos leave the video layer.
        toolbar.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = players.keys.toList().forEach { release(it) }
        })
        val toolbarTitle = title(toolbar, "", 18, 12, 330, 35, 24f, true)
        title(toolbar, "D-pad  Select screen     OK  Options     Back  Hide controls", 18, 83, ui.dw-70,22,15f, false, MaterialSurfaces.onSurfaceVariant)
        val toolbarStatus = title(toolbar, "", 18, 51, 330,30,18f, false, MaterialSurfaces.onSurfaceVariant)
        // A non-null value means move mode, holding the source slot whose pane is to be moved.
        var movingFrom: Int? = null
        fun toolbarText() { toolbarTitle.text="Screen ${selectedSlot+1} · ${multiChannels[selectedSlot]?.name ?: "Empty"}"; toolbarTitle.maxLines=1; toolbarTitle.ellipsize=TextUtils.TruncateAt.END; toolbarStatus.text=if(multiAudio==selectedSlot) "Audio on" else "Muted" }
        // Defaults to 1 (Fit). A choice is saved and applied to every existing video view; new
        // views read it in startSlot.
        fun sizingMenu() = showChoiceMenu("Picture sizing", listOf("Fill screen (stretch, no cropping)","Fit (original proportions)","Zoom / crop"), prefs.getInt("multi_picture_sizing_v1",1).coerceIn(0,2)) { selected ->
                if (!isMultiviewValid(token)) return@showChoiceMenu
                prefs.edit().putInt("multi_picture_sizing_v1", selected).apply()
                videos.values.forEach { it.resizeMode = multiviewResizeMode() }
            }
        // Saves the new count and rebuilds the panes. Players in slots beyond the new count are
        // released inside rebuild.
        fun layoutMenu() = showMultiviewLayouts(layoutCount) { selected -> if (isMultiviewValid(token)) { layoutCount = selected; prefs.edit().putInt("multi_count", layoutCount).apply(); rebuild[0]?.invoke() } }
        // Empty slots offer only choose, layout, sizing and exit. Occupied slots add full screen,
        // move, retry and remove.
        fun slotOptions(index:Int) { val channel=multiChannels[index]; val actions=if(channel==null)listOf("Choose channel","Change layout","Picture sizing","Exit Multiview") else listOf("Change channel","Watch full screen","Move screen","Retry stream","Remove channel","Change layout","Picture sizing","Exit Multiview")
            // Retry restarts the slot from scratch through startSlot. Remove clears both the
            // player and the assignment. Move enters move mode, where the next pane click swaps
            // the two slots and Back cancels.
            showSideSheet("Screen ${index+1}", actions.map { action -> SheetAction(action) { if(isMultiviewValid(token)) when(action){"Choose channel","Change channel"->pick(index);"Watch full screen"->channel?.let{showFullscreen(it,"live",true)};"Retry stream"->startSlot(index);"Remove channel"->{release(index);multiChannels.remove(index);paneTitles[index]?.apply{text="+ Add channel";visibility=View.VISIBLE};updateAudio()};"Change layout"->layoutMenu();"Picture sizing"->sizingMenu();"Move screen"->{toolbar.visibility=View.GONE;movingFrom=index;toolbarTitle.text="Move screen ${index+1}";toolbarStatus.text="Select a destination · Back Cancel";toolbar.visibility=View.VISIBLE;frames[index]?.requestFocus()};"Exit Multiview"->showHome()} } })
        }
        val toolbarButtons = listOf("Change channel" to "list", "Full screen" to "live", "Layout" to "multi", "More" to "settings").mapIndexed { index,(label,icon)->
            val width = ((ui.dw-420)/4).coerceAtLeast(110)
            FrameLayout(this).apply { isFocusable=true; isClickable=true; descendantFocusability=ViewGroup.FOCUS_BLOCK_DESCENDANTS; background=glassRow(accent, false, 14f); contentDescription=label
                place(this, NNIcon(this@showMultiviewPlayback, icon), (width-44)/2,6,34,30)
                title(this,label,0,39,width-10,24,18f,true).apply{gravity=Gravity.CENTER}
                setOnClickListener { when(index){
                    // The toolbar is hidden before the picker opens, so it isn't left over the
                    // panes afterwards.
                    0->{toolbar.visibility=View.GONE;pick(selectedSlot)}
                    1->{multiChannels[selectedSlot]?.let{showFullscreen(it,"live",true)}}; 2->layoutMenu(); else->slotOptions(selectedSlot)
                } }
                // Buttons start at x 365, to the right of the title and status text, each 10 units
                // narrower than its step.
                place(toolbar, this, 365+index*width, 10, width-10, 68)
            }
        }
        linkRows(listOf(toolbarButtons))
        // Back works in stages: it first cancels move mode and returns focus to the source pane,
        // then hides a visible toolbar, and only then leaves for the home screen.
        setBack {
            if (movingFrom != null) {
                selectedSlot = movingFrom!!
                movingFrom = null
                toolbar.visibility=View.GONE
                frames[selectedSlot]?.requestFocus()
            } else if (toolbar.visibility != View.VISIBLE) showHome() else { toolbar.visibility=View.GONE; frames[selectedSlot]?.requestFocus() }
        }
        // Panes are rebuilt from scratch, but players in slots still within the count are kept.
        // Channels in slots beyond the count stay in multiChannels and start again if the layout
        // grows back.
        rebuild[0] = {
            frames.values.forEach { stage.removeView(it) }
            frames.clear(); loadBadges.clear(); paneTitles.clear()
            players.keys.filter { it >= layoutCount }.forEach { release(it) }
            boxes = MultiviewLayout.boxes(layoutCount, ui.dw, ui.dh)
            boxes.forEachIndexed { index, box ->
                val frame = MultiPaneFrame(this).apply { isFocusable=true; isClickable=true; isLongClickable=true; isFocusableInTouchMode=false
                    // Focus selects the slot. Outside move mode, audio follows focus to an
                    // occupied pane and the toolbar text is refreshed.
                    setOnFocusChangeListener { _, focused -> if (focused) { selectedSlot=index; if (movingFrom==null && multiChannels[index]!=null) { multiAudio=index; updateAudio() }; if (movingFrom==null) toolbarText() } }
                    // Touch-down moves the audio to this pane. It returns false so the click and
                    // long-click still fire.
                    setOnTouchListener { _, event -> if (event.actionMasked==MotionEvent.ACTION_DOWN && movingFrom==null) { multiAudio=index; updateAudio() }; false }
                    // In move mode the channel, player, video and error entries of the two slots
                    // are swapped, and audio follows its stream. For example, moving 0 to 2 with
                    // audio on 0 puts audio on 2, and audio on 2 goes to 0. Rebuild then
                    // repositions the videos without restarting either stream.
                    setOnClickListener { val source = movingFrom; if (source != null) { swapMultiviewSlots(multiChannels, source, index); swapMultiviewSlots(players, source, index); swapMultiviewSlots(videos, source, index); swapMultiviewSlots(errors, source, index); multiAudio = if (multiAudio == source) index else if (multiAudio == index) source else multiAudio; movingFrom = null; selectedSlot=index; toolbar.visibility=View.GONE; rebuild[0]?.invoke(); frames[index]?.requestFocus() } else if (multiChannels[index] == null) pick(index) else { selectedSlot=index; toolbarText(); toolbar.visibility=View.VISIBLE; toolbar.bringToFront(); toolbarButtons.first().requestFocus() } }
                    setOnLongClickListener { slotOptions(index); true }
                }
                val pane = place(stage, frame, box.x, box.y, box.width, box.height)
                frames[index] = pane
                val label = multiChannels[index]?.name ?: "Add channel"
                // The title stops 80 units short of the right edge, leaving room for the audio
                // icon placed at width-48.
                title(pane, "${index + 1} · $label", 12, 10, (box.width-80).coerceAtLeast(1), 34, 18f, true).apply { tag="multi-channel"; maxLines=1; ellipsize=TextUtils.TruncateAt.END; background = panel(MaterialSurfaces.overlay(190), 0, 10f) }
                place(pane, NNIcon(this, "audio", accent).apply { tag="audio-indicator"; visibility=if(index==multiAudio) View.VISIBLE else View.GONE }, box.width-48, 12, 30, 30)
                // Centered vertically: a 44-unit view at height/2-22. It shows for empty slots, or
                // for every slot in demo mode.
                paneTitles[index] = title(pane, if (multiChannels[index] == null) "+ Add channel" else "Preview mode - no stream", 12, box.height/2-22, box.width-24, 44, 24f, true, accent).apply { gravity=Gravity.CENTER; visibility=if (multiChannels[index]==null||demo) View.VISIBLE else View.GONE }
                // The error badge sits 34 units above the bottom edge. Its width is box width
                // minus 200, but never below 100.
                loadBadges[index]=title(pane,"",12,box.height-34,(box.width-200).coerceAtLeast(100),28,14f,true).apply{background=panel(Color.argb(220,4,18,30),0,6f)}
                // A slot is started only when it has a channel and no running player, so
                // rebuilding after a swap or layout change keeps existing streams.
                if(multiChannels[index]!=null && index !in players) startSlot(index)
            }
            val rows = when (layoutCount) {
                // Focus rows follow the grid: two panes side by side, or two over one for three
                // panes, or two over two for four. The three-pane case adds explicit links so the
                // bottom pane and the right-hand pane can reach each other.
                2 -> listOf(listOf(frames.getValue(0), frames.getValue(1)))
                3 -> listOf(listOf(frames.getValue(0), frames.getValue(1)), listOf(frames.getValue(2)))
                4 -> listOf(listOf(frames.getValue(0), frames.getValue(1)), listOf(frames.getValue(2), frames.getValue(3)))
                else -> listOf(frames.values.toList())
            }
            linkRows(rows)
            if (layoutCount == 3) { frames.getValue(0).nextFocusRightId=frames.getValue(1).id; frames.getValue(1).nextFocusLeftId=frames.getValue(0).id; frames.getValue(2).nextFocusLeftId=frames.getValue(0).id; frames.getValue(1).nextFocusDownId=frames.getValue(2).id; frames.getValue(2).nextFocusUpId=frames.getValue(1).id }
            updateAudio()
            toolbar.bringToFront()
            stage.post { positionVideos(); if(isMultiviewValid(token)) frames[selectedSlot.coerceIn(0, layoutCount - 1)]?.requestFocus() }
        }
        // Builds the panes for the first time. Later rebuilds come from the layout menu or a move.
        rebuild[0]?.invoke()
        toolbar.bringToFront()
        // The first pane gets initial focus. Rebuild also posts a focus request for the selected
        // slot once the panes are laid out.
        initialFocus(frames.values.firstOrNull())
}

/**
 * Shows a titled, single-choice list with a Cancel row. The initialIndex row is marked with a
 * check and selected when the list opens.
 */
fun NNActivity.showChoiceMenu(titleText: String, items: List<String>, initialIndex: Int = 0, onDismiss: (() -> Unit)? = null, selected: (Int) -> Unit) {
    val dialog = Dialog(this).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val sx = stage.scaleX.coerceAtLeast(.5f)
    val pad = (20*sx).toInt()
    val root = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(pad,pad,pad,pad); background=panel(Color.rgb(17,23,27), Color.rgb(51,62,69), 24f*sx, 1) }
    root.addView(label(titleText, 25f*sx, true).apply{maxLines=2;ellipsize=TextUtils.TruncateAt.END}, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(62*sx).toInt()))
    val list = ListView(this).apply {divider=ColorDrawable(Color.TRANSPARENT);dividerHeight=(6*sx).toInt();selector=focusBackground(accent,false,12f,0);setDrawSelectorOnTop(true)}
    list.adapter = object : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): String = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = (convertView as? TextView ?: label("",20f*sx)).apply {
            // Rows other than the current choice get leading spaces, so all labels line up with
            // the checked row.
            text="${if(position==initialIndex)"✓   " else "     "}${items[position]}"; setPadding((16*sx).toInt(),0,(12*sx).toInt(),0)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(48*sx).toInt()); background = panel(Color.rgb(23,30,35), Color.rgb(42,52,59), 10f*sx, 1)
        }
    }
    // The list height is 52 scaled units per item, capped at 55% of the root height. For example,
    // 3 items at scale 1 give 156 px.
    root.addView(list,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,minOf((items.size*52*sx).toInt(),(ui.height*.55f).toInt())))
    root.addView(label("Cancel",20f*sx,true).apply{gravity=Gravity.CENTER;isFocusable=true;isClickable=true;background=browserRowBackground(accent);setOnClickListener{dialog.dismiss()}},LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(46*sx).toInt()).apply{topMargin=(10*sx).toInt()})
    // The dialog is dismissed before the selection callback runs.
    list.setOnItemClickListener { _, _, position, _ -> dialog.dismiss(); selected(position) }
    // The dismiss listener runs on every dismissal, including after a selection, since the item
    // click dismisses first.
    if (onDismiss!=null) dialog.setOnDismissListener { onDismiss() }
    dialog.setContentView(root); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.show(); dialog.window?.setLayout((ui.width*.62f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT); list.setSelection(initialIndex.coerceIn(0, items.lastIndex)); list.requestFocus()
}

/**
 * Reads the same key the sizing menu writes: 0 is fill, 2 is zoom, and 1 or any other value is
 * fit.
 */
fun NNActivity.multiviewResizeMode(): Int = when (prefs.getInt("multi_picture_sizing_v1", 1)) {
    0 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
}
