/* Stand-in for the Flutter engine's binding that hands a plug-in the host activity. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
