/*
 * Exposes ReactEpubReaderView to React Native as a native view component named RCTReader. React
 * Native creates each view through createViewInstance, then calls the @ReactProp setters as
 * JavaScript props change. Each setter unpacks its prop and forwards it to the matching view
 * method. Events declared in the view's Events enum are registered as direct events.
 */
package com.velnevo.firefly;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactEpubReaderViewManager  extends SimpleViewManager<ReactEpubReaderView> {

    /**
     * JavaScript must refer to the native component by this exact string, since getName returns
     * it.
     */
    public static final String REACT_CLASS = "RCTReader";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (ReactEpubReaderView.Events event : ReactEpubReaderView.Events.values()) {
            // The registration name equals the event name, so a JavaScript prop named after an
            // enum constant receives that event.
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    protected ReactEpubReaderView createViewInstance(ThemedReactContext reactContext) {
        return new ReactEpubReaderView(reactContext);
    }

    @Override
    public void onDropViewInstance(ReactEpubReaderView mReaderView) {
        super.onDropViewInstance(mReaderView);
    }

    @ReactProp(name = "source")
    public void setSource(ReactEpubReaderView mReaderView, ReadableMap source) {

        // The source map must carry an "epub" string and a "canread" array, and both reach the
        // view in one call.
        String epub = source.getString("epub");
        ReadableArray canread = source.getArray("canread");

        mReaderView.setSource(epub, canread);
    }

    @ReactProp(name = "catalog")
    public void setCatalog(ReactEpubReaderView mReaderView, ReadableMap catalog){

        // The catalog and page values are read from one map and passed to the view together in a
        // single call.
        int mcatalog = catalog.getInt("catalog");
        int page = catalog.getInt("page");

        mReaderView.setCatalog(mcatalog, page);

    }

    @ReactProp(name = "light")
    public void setLight(ReactEpubReaderView mReaderView, float light) {
        mReaderView.setLight(light);
    }

    @ReactProp(name = "template")
    public void setTemplate(ReactEpubReaderView mReaderView, int template) {

        mReaderView.setTemplate(template);

    }

    @ReactProp(name = "fontsize")
    public void setFontsize(ReactEpubReaderView mReaderView, int fontsize) {

        mReaderView.setFontsize(fontsize);

    }

    @ReactProp(name = "fontname")
    public void setFontname(ReactEpubReaderView mReaderView, int fontname) {

        mReaderView.setFontname(fontname);

    }

}
