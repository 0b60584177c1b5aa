/*
 * Mounts each gesture view through its React view manager as the activity's content, drives it
 * with touch events dispatched through the activity window, and checks the events it sends towards
 * JS. The xxhdpi qualifier gives a density of 3, so the pixel distances of each drag come back in
 * dp divided by 3. Every event gets a timestamp from one counter that moves forward by a fixed
 * step, so velocities, long presses and double taps depend only on that step and on explicit idle
 * calls. Events are read back per view tag and per event name, and each phase list is compared
 * with what the gesture should report.
 */
package ee.daltero.app

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The five gesture views, made by their managers from the React host, shown in MainActivity and touched. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class GestureViewsTest {
  private lateinit var app: StartedApp
  /**
   * Event time in ms; only ever increased, so the recognisers see touches in order.
   */
  private var time = 0L
  /**
   * Read from the activity, so it is the slop for this density, in pixels.
   */
  private val slop get() = ViewConfiguration.get(app.activity).scaledTouchSlop

  @Before fun start() { app = startApp(); time = SystemClock.uptimeMillis() }

  /** Makes the view as the host does when JS mounts it, as the activity's content. */
  @Suppress("UNCHECKED_CAST")
  private fun <V : View> mount(name: String, tag: Int): V {
    val view = (app.viewManager(name) as ViewManager<V, *>).createView(tag, ThemedReactContext(app.react, app.activity))
    // As the content view it is laid out at the window's size before any touch.
    app.activity.setContentView(view)
    idle()
    return view
  }

  /** A child placed as React Native's layout engine places it. */
  private fun <V : View> place(parent: ViewGroup, child: V, l: Int, t: Int, r: Int, b: Int): V = child.also {
    parent.addView(it); it.layout(l, t, r, b); idle()
  }

  private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** One touch event through the activity's window, at a point given in [view]'s own pixels. */
  private fun touch(view: View, action: Int, x: Float, y: Float, step: Long = 16) {
    // The activity dispatches in window coordinates, so the view's own point is moved by where the
    // view sits on screen.
    val at = IntArray(2).also { view.getLocationOnScreen(it) }
    // Each event comes step ms after the previous one; the step sets the speed of a drag and the
    // gap between taps.
    time += step
    val event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0)
    app.activity.dispatchTouchEvent(event)
    event.recycle()
  }

  /** A drag from (x, y) by (dx, dy) px in three moves. */
  private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
    touch(view, MotionEvent.ACTION_DOWN, x, y)
    // Three equal steps: a drag of 90 px moves by 30, 60 and 90 px, which is 10, 20 and 30 dp at
    // density 3.
    for (i in 1..3) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3)
    touch(view, MotionEvent.ACTION_UP, x + dx, y + dy)
  }

  /**
   * Events of every view go through the same list, so they are filtered by the view's tag.
   */
  private fun sent(name: String, tag: Int) = events(name).filter { it.viewTag == tag }.map { it.data as ReadableMap }
  private fun phases(name: String, tag: Int) = sent(name, tag).map { it.getString("phase") }

  @Test fun checklistGripDragReportsDpOffsets() {
    val grip = mount<ChecklistGrip>("DalteroChecklistGrip", 11)
    drag(grip, 20f, 20f, 0f, 90f)
    val grips = sent("topGripGesture", 11)
    assertEquals(listOf("begin", "move", "move", "move", "end"), grips.map { it.getString("phase") })
    // The begin event reports 0 and the end event repeats the last offset; the 90 px drag ends at
    // 30 dp.
    assertEquals(listOf(0.0, 10.0, 20.0, 30.0, 30.0), grips.map { it.getDouble("dy") })
  }

  @Test fun galleryTapLongPressDragAndDoubleTapZoomReset() {
    val gallery = mount<GalleryTouchSurface>("DalteroGalleryTouchSurface", 12)
    touch(gallery, MotionEvent.ACTION_DOWN, 300f, 200f)
    touch(gallery, MotionEvent.ACTION_UP, 300f, 200f)
    assertEquals(listOf("tap"), phases("topGalleryGesture", 12))
    // The tap at 300 px reports its anchor as 100 dp.
    assertEquals(100.0, sent("topGalleryGesture", 12)[0].getDouble("anchorX"), 0.0)

    touch(gallery, MotionEvent.ACTION_DOWN, 300f, 200f)
    // Holding past the long press timeout makes the press itself start a drag, so the following
    // move of 150 px reports 50 dp.
    idle(ViewConfiguration.getLongPressTimeout() + 50L)
    touch(gallery, MotionEvent.ACTION_MOVE, 450f, 260f)
    touch(gallery, MotionEvent.ACTION_UP, 450f, 260f)
    val drag = sent("topGalleryGesture", 12).drop(1)
    assertEquals(listOf("begin", "move", "end"), drag.map { it.getString("phase") })
    assertEquals(listOf(0.0, 50.0, 50.0), drag.map { it.getDouble("dx") })

    (app.viewManager("DalteroGalleryTouchSurface") as GalleryTouchSurfaceManager).setZoomEnabled(gallery, true)
    // The down and up come 60 ms apart, and the next down 60 ms later; the second down is what
    // makes a double tap, so only then is zoomReset sent.
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) touch(gallery, action, 300f, 200f, 60)
    assertTrue("zoomReset" !in phases("topGalleryGesture", 12))
    touch(gallery, MotionEvent.ACTION_DOWN, 300f, 200f, 60)
    assertTrue("zoomReset" in phases("topGalleryGesture", 12))
  }

  @Test fun sheetClaimsAnAllowedVerticalDragFromItsContent() {
    val sheet = mount<SheetDragSurface>("DalteroSheetDragSurface", 13)
    val content = mutableListOf<Int>()
    // A clickable child receives the touch first, so the sheet has to take the drag away from it.
    val child = place(sheet, View(app.activity).apply { isClickable = true }, 0, 0, sheet.width, sheet.height)
    child.setOnTouchListener { _, e -> content += e.actionMasked; false }
    drag(sheet, 100f, 100f, 0f, 270f)
    val sheets = sent("topSheetGesture", 13)
    assertEquals(listOf("begin", "move", "move", "end"), sheets.map { it.getString("phase") })
    // Unlike the grip, the begin event already carries the first move of 30 px, 10 dp from the
    // start.
    assertEquals(listOf(30.0, 60.0, 90.0, 90.0), sheets.map { it.getDouble("dy") })
    // 90 px each 16 ms at density 3, in dp per ms.
    assertEquals(30.0 / 16, sheets.last().getDouble("vy"), 0.01)
    // Taking the drag cancels the touch in the child.
    assertEquals(MotionEvent.ACTION_CANCEL, content.last())

    (app.viewManager("DalteroSheetDragSurface") as SheetDragSurfaceManager).setDown(sheet, false)
    drag(sheet, 100f, 100f, 0f, 270f)
    assertEquals(4, sent("topSheetGesture", 13).size)
    assertEquals(MotionEvent.ACTION_UP, content.last())
    // A second finger cancels an upward drag for the rest of that touch.
    touch(sheet, MotionEvent.ACTION_DOWN, 100f, 400f)
    // The move to 310 is 90 px up, past the slop, so the drag begins; the second finger then ends
    // it with cancel.
    for ((action, y) in listOf(MotionEvent.ACTION_MOVE to 310f, MotionEvent.ACTION_POINTER_DOWN to 310f, MotionEvent.ACTION_MOVE to 220f)) touch(sheet, action, 100f, y)
    assertEquals(listOf("begin", "cancel"), phases("topSheetGesture", 13).drop(4))
  }

  @Test fun backSwipeFromTheEdgeUnlessItStartsOverAnExclusion() {
    val surface = mount<BackGestureSurface>("DalteroBackGestureSurface", 14)
    (app.viewManager("DalteroBackGestureSurface") as BackGestureSurfaceManager).setEnabled(surface, true)
    place(surface, View(app.activity).apply { isClickable = true }, 0, 0, surface.width, surface.height)
    val context = ThemedReactContext(app.react, app.activity)
    val exclusion = place(surface, app.viewManager("DalteroBackGestureExclusion").createView(15, context) as BackGestureExclusion, 0, 600, 900, 900)

    // A drag of 270 px from 30 px off the left edge reports 90 dp at its end.
    drag(surface, 30f, 300f, 270f, 0f)
    assertEquals(listOf("begin", "move", "move", "end"), phases("topBackGesture", 14))
    assertEquals(90.0, sent("topBackGesture", 14).last().getDouble("dx"), 0.0)

    // This start point lies inside the exclusion child, placed from 600 to 900 px, so no back
    // gesture starts and the count stays at four.
    drag(surface, 30f, 700f, 270f, 0f)
    assertEquals(4, events("topBackGesture").size)
    // In the exclusion's own coordinates, its 900 by 300 px area gets a strip 120 px (40 dp) wide
    // at each side.
    assertEquals(listOf(Rect(0, 0, 120, 300), Rect(780, 0, 900, 300)), exclusion.systemGestureExclusionRects)
  }

  @Test fun sheetAndBackClaimOnlyPastTheirThresholds() {
    val sheet = mount<SheetDragSurface>("DalteroSheetDragSurface", 21)
    fun sheetClaims(dx: Float, dy: Float): Boolean {
      val before = phases("topSheetGesture", 21).size
      drag(sheet, 300f, 300f, dx, dy)
      return phases("topSheetGesture", 21).size > before
    }
    // Past the slop, 1.2 times more vertical than horizontal, in an allowed direction; here with no child to intercept.
    val s = slop.toFloat()
    // A move of exactly the slop is not enough; one pixel more is. With dy of twice the slop, dx
    // just above dy divided by 1.2 fails and just below passes.
    assertEquals(
      listOf(false, true, false, true),
      listOf(0f to s, 0f to s + 1, 2 * s / 1.2f + 2 to 2 * s, 2 * s / 1.2f - 2 to 2 * s).map { sheetClaims(it.first, it.second) },
    )
    (app.viewManager("DalteroSheetDragSurface") as SheetDragSurfaceManager).setUp(sheet, false)
    // With upward drags turned off, only the downward drag is claimed.
    assertEquals(listOf(false, true), listOf(-2 * s, 2 * s).map { sheetClaims(0f, it) })

    val surface = mount<BackGestureSurface>("DalteroBackGestureSurface", 22)
    place(surface, View(app.activity).apply { isClickable = true }, 0, 0, surface.width, surface.height)
    // Presses, makes every move, lifts at the last move's point and tells whether a begin was sent
    // during this touch.
    fun backBegins(x: Float, vararg moves: Pair<Float, Float>): Boolean {
      val before = phases("topBackGesture", 22).size
      touch(surface, MotionEvent.ACTION_DOWN, x, 300f)
      for ((dx, dy) in moves) touch(surface, MotionEvent.ACTION_MOVE, x + dx, 300f + dy)
      touch(surface, MotionEvent.ACTION_UP, x + moves.last().first, 300f + moves.last().second)
      return "begin" in phases("topBackGesture", 22).drop(before)
    }
    assertTrue(!backBegins(30f, 2 * s to 0f)) // enabled defaults to false
    (app.viewManager("DalteroBackGestureSurface") as BackGestureSurfaceManager).setEnabled(surface, true)
    // Within 40 dp of the edge; dx past the slop and 1.5 times |dy|; no vertical or leftward travel first.
    assertEquals(
      listOf(true, false, true, false, false, false),
      listOf(
        backBegins(120f, 2 * s to 0f), backBegins(123f, 2 * s to 0f),
        backBegins(30f, 2 * s to 2 * s / 1.5f - 2), backBegins(30f, 2 * s to 2 * s / 1.5f + 2),
        backBegins(30f, 0f to s + 2, 4 * s to s + 2), backBegins(30f, -s - 2 to 0f, 2 * s to 0f),
      ),
    )
  }

  @Test fun galleryLongPressAndExclusionStripLimits() {
    val gallery = mount<GalleryTouchSurface>("DalteroGalleryTouchSurface", 23)
    // Down, one move by travel, a wait past the long press timeout, then an up or the given
    // action; it returns the phases sent during that press.
    fun press(travel: Float, then: Int = MotionEvent.ACTION_UP): List<String?> {
      val before = phases("topGalleryGesture", 23).size
      touch(gallery, MotionEvent.ACTION_DOWN, 300f, 300f)
      touch(gallery, MotionEvent.ACTION_MOVE, 300f + travel, 300f)
      idle(ViewConfiguration.getLongPressTimeout() + 50L)
      touch(gallery, then, 300f + travel, 300f)
      return phases("topGalleryGesture", 23).drop(before)
    }
    // Travel past the slop before the long press is neither a tap nor a drag; within it the press still holds.
    assertEquals(listOf<String>(), press(slop + 1f))
    assertEquals(listOf("begin", "end"), press(slop - 1f))
    assertEquals(listOf("begin", "cancel"), press(0f, MotionEvent.ACTION_CANCEL))
    // Leaving the window before the long press fires sends nothing.
    touch(gallery, MotionEvent.ACTION_DOWN, 300f, 300f)
    // Replacing the content view takes the gallery out of the window while the finger is still
    // down.
    val surface = mount<BackGestureSurface>("DalteroBackGestureSurface", 24)
    idle(ViewConfiguration.getLongPressTimeout() + 50L)
    assertEquals(listOf("begin", "end", "begin", "cancel"), phases("topGalleryGesture", 23))

    // Strips are capped at 200 dp of height around the centre; a view narrower than 40 dp gets one strip.
    val context = ThemedReactContext(app.react, app.activity)
    fun exclusion(tag: Int, r: Int, b: Int) = place(surface, app.viewManager("DalteroBackGestureExclusion").createView(tag, context) as BackGestureExclusion, 0, 0, r, b)
    // The height of each strip is capped at 600 px, 200 dp, centred in the 900 px view, so it runs
    // from 150 to 750.
    assertEquals(listOf(Rect(0, 150, 120, 750), Rect(780, 150, 900, 750)), exclusion(25, 900, 900).systemGestureExclusionRects)
    val narrow = exclusion(26, 90, 300)
    // At 90 px, 30 dp, the view is narrower than 40 dp, so a single strip covers all of it.
    assertEquals(listOf(Rect(0, 0, 90, 300)), narrow.systemGestureExclusionRects)
    surface.removeView(narrow)
    // Once the view is removed from its parent it excludes nothing.
    assertEquals(listOf<Rect>(), narrow.systemGestureExclusionRects)
  }
}
