package ee.daltero.app

import android.view.Window

/**
 * The window a feedback screenshot is taken of. [underlay] is the window beneath a transparent
 * modal: its pixels are copied first and [window] is drawn over them; null when [window] alone is
 * the screen.
 */
class FeedbackTarget(val window: Window, val underlay: Window?)
