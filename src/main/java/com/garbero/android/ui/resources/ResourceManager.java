/*
 * Resolves named UI resources (layouts, bitmaps, drawables, animations, color lists, strings,
 * values, ids and raw streams) either from the host app's Android resources or from files bundled
 * on the classpath under /garbero-res. ClientConfig.get().usesAndroidResources() picks the source
 * on every call. In classpath mode, values come from XML files that loadValues parses into an
 * in-memory type-to-name-to-value map, so loadValues must run before getValue, getText or
 * getString can find anything. Ids come from generateId, which must be called for a name before
 * getId or findViewByName can resolve it. Layouts are built by reflection from classes in the
 * layout subpackage, and so are drawables and color lists that have no bundled file, through
 * getters on DrawableFactory and ColorListFactory, which receive this manager. A missing resource
 * gives null, or 0 for ids, and reflection or read failures are logged instead of thrown.
 */
package com.garbero.android.ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.layout.BaseLayout;
import com.garbero.android.ui.util.NinePatchDrawable;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Simple class for resource management. This class allows transparently to
 * retrieve resources from the Android SDK itself or to return a resource which
 * is based on this JAR's internal resources.
 */
public final class ResourceManager {
    private static final String TAG = ResourceManager.class.getSimpleName();

    /**
     * Used only by generateId; the ids it draws have no meaning beyond being distinct per name in
     * the identifiers map.
     */
    private final Random random; // This is not crypto stuff here, so we can be
    // a little laxed...
    private final Resources resources;
    private final Context context;
    /**
     * Outer key is the XML element name such as "string", inner key is the element's name
     * attribute; filled only by loadValues and read only by getValue.
     */
    private final Map<String, Map<String, String>> values;
    /**
     * Name-to-id table written by generateId and read by getId in classpath mode; an entry never
     * changes once created, so repeated calls agree.
     */
    private final Map<String, Integer> identifiers;
    /**
     * Called by reflection in getDrawableFromFactory; it gets this manager so its getters can look
     * up other resources.
     */
    private final DrawableFactory drawableFactory;
    private final ColorListFactory colorListFactory;

    /**
     * May be null; every density-based folder choice then falls back to the plain "drawable"
     * folder, and no target density is set on created BitmapDrawables.
     */
    private DisplayMetrics displayMetrics = null;

    /**
     * Returns the resources associated to this instance
     * 
     * @return the resources associated to this instance.
     */
    public Resources getResources() {
        return this.resources;
    }

    /**
     * Creates a new ResourceManager object for the given {@link Context}.
     * 
     * @param context
     *            a non-null {@link Context} instance.
     * 
     * @throws IllegalArgumentException
     *             if <code>context</code> is null
     */
    public ResourceManager(Context context, DisplayMetrics displayMetrics) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // displayMetrics is stored without a check, unlike context, because null is a supported
        // value.
        this.context = context;
        this.displayMetrics = displayMetrics;
        this.resources = context.getResources();
        this.random = new Random();
        this.values = new HashMap<String, Map<String, String>>();
        this.identifiers = new HashMap<String, Integer>();
        this.drawableFactory = new DrawableFactory(context, this);
        this.colorListFactory = new ColorListFactory(this);
    }

    /**
     * Loads the values file with the given name from the JAR's internal
     * resources.
     * 
     * @throws IllegalArgumentException
     *             if <code>valuesFile</code> is null or empty.
     */
    public void loadValues(String valuesFile) {
        // In Android-resources mode the call does nothing at all, not even the argument check,
        // since values then come from the platform.
        if (!ClientConfig.get().usesAndroidResources()) {
            if (valuesFile == null || valuesFile.length() == 0) {
                throw new IllegalArgumentException("Values file name must not be null or empty.");
            }

            // Reads /garbero-res/values/<valuesFile>.xml from the classpath, so "strings" maps to
            // /garbero-res/values/strings.xml.
            InputStream is = getInternalResourceStream(valuesFile + ".xml", "values");
            if (is == null) {
                throw new IllegalArgumentException("Values file " + valuesFile + "cannot be found.");
            }
            InputStreamReader isr = new InputStreamReader(is);
            try {
                // Entries go into the map as they are parsed, so a file that fails partway still
                // leaves its earlier entries loaded.
                loadValuesFromInputStreamReader(isr);
            } catch (XmlPullParserException e) {
                // Malformed values files are ignored.
            } catch (IOException e) {
                // Unreadable values files are ignored.
            } finally {
                try {
                    isr.close();
                } catch (IOException e) {
                    // Do nothing...
                }
            }
        }
    }

    /**
     * Walks every parser event; each start tag other than the root "resources" is handed to
     * loadValueFromXmlPullParser, which reads up to its end tag, so the loop then continues after
     * that element.
     */
    private void loadValuesFromInputStreamReader(InputStreamReader isr) throws XmlPullParserException, IOException {
        XmlPullParser xpp = createXmlPullParser(isr);
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (!name.equals("resources")) {
                    loadValueFromXmlPullParser(xpp);
                }
            }
            eventType = xpp.next();
        }
    }

    private XmlPullParser createXmlPullParser(Reader input) throws XmlPullParserException {
        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        // Namespace processing is off, so getAttributeValue(null, "name") matches a plain name
        // attribute.
        xppf.setNamespaceAware(false);
        XmlPullParser xpp = xppf.newPullParser();
        xpp.setInput(input);
        return xpp;
    }

    private void loadValueFromXmlPullParser(XmlPullParser xpp) throws XmlPullParserException, IOException {

        // For <string name="title">Hi</string> the type is "string", the name "title" and the
        // value "Hi", stored as values["string"]["title"].
        String resourceType = xpp.getName();
        String resourceName = xpp.getAttributeValue(null, "name");
        // nextText reads the element's text and moves to its end tag; an element holding child
        // elements makes it throw XmlPullParserException, which loadValues swallows, ending the
        // load at that point.
        String resourceValue = xpp.nextText();
        // Only string entries go through Strings.unescapeString; other types keep their raw text.
        if (resourceType.equals("string")) {
            resourceValue = Strings.unescapeString(resourceValue);
        }
        addResourceValue(resourceType, resourceName, resourceValue);
    }

    /**
     * Creates the per-type map on first use; a duplicate name within a type replaces the earlier
     * value, so the last one loaded wins.
     */
    private void addResourceValue(String type, String name, String value) {
        Map<String, String> resourceValues = this.values.get(type);
        if (resourceValues == null) {
            resourceValues = new HashMap<String, String>();
            this.values.put(type, resourceValues);
        }
        resourceValues.put(name, value);
    }

    /**
     * Returns the identifier generated for the given name, generating a new
     * random one on first use.
     * 
     * @throws IllegalArgumentException
     *             if <code>name</code> is null or empty
     */
    public int generateId(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }

        // An existing entry is returned unchanged, so the same name always yields the same id
        // within this manager.
        Integer id = this.identifiers.get(name);
        if (id == null) {
            // nextInt with bound Integer.MAX_VALUE - 1 yields 0 to Integer.MAX_VALUE - 2, already
            // non-negative, and Math.abs keeps it so.
            id = Math.abs(this.random.nextInt(Integer.MAX_VALUE - 1));
            this.identifiers.put(name, id);
        }

        return id;
    }

    /*
     * App resources management
     */

    private InputStream getInternalResourceStream(String name, String type) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Resource name must not be null or empty.");
        }
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException("Resource types must not be null or empty.");
        }

        // Internal resources live on the classpath under /garbero-res/<type>/<name>. The result
        // is null when that path is absent.
        return getClass().getResourceAsStream("/garbero-res/" + type + "/" + name);
    }

    @SuppressWarnings("unused")
    private String getInternalTextResource(String name, String type) {
        InputStream is = getInternalResourceStream(name, type);
        return is == null ? null : Files.readAll(is);
    }

    /**
     * Returns the whole file as bytes, or null when it is absent or a read fails; the stream is
     * closed in both the success and the read-error case.
     */
    private byte[] getInternalBinaryResource(String name, String type) {
        byte[] bytes = null;
        try {
            InputStream is = getInternalResourceStream(name, type);
            if (is != null) {
                try {
                    bytes = Files.readAllBytes(is);
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            // The IOException is logged and swallowed, so callers see the same null as for a
            // missing file.
            Log.w(TAG, "Could not read resource @" + type + "/" + name + " from JAR");
        }

        return bytes;
    }

    /*
     * Layouts (or actually Views, as in layout as well as View implementation)
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>layout</code> is null or empty
     */
    public View getLayoutView(String layout) {
        if (layout == null || layout.length() == 0) {
            throw new IllegalArgumentException("Layout name must not be null or empty");
        }

        View view = null;

        if (ClientConfig.get().usesAndroidResources()) {
            // getIdentifier returns 0 when no such layout exists in the app package, which leaves
            // view null.
            int layoutId = this.resources.getIdentifier(layout, "layout", this.context.getPackageName());
            if (layoutId > 0) {
                LayoutInflater li = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null root, so the view has no parent and its layout params from
                // XML are not applied to a container.
                view = li.inflate(layoutId, null);
            }
        } else {
            view = createLayoutFromCode(layout);
        }

        return view;
    }

    private View createLayoutFromCode(String layout) {

        // Layout classes are looked up in the "layout" subpackage of this class's package, named
        // by Strings.underscoresToCamelCase of the layout name followed by "Layout".
        String layoutPackage = getClass().getPackage().getName() + ".layout";
        String layoutClassName = layoutPackage + "." + Strings.underscoresToCamelCase(layout) + "Layout";

        try {
            Class<?> layoutClass = Class.forName(layoutClassName);
            // Takes the first public constructor and calls it with (Context, ResourceManager), so
            // each layout class is expected to expose exactly that constructor.
            Constructor<?> layoutCtor = layoutClass.getConstructors()[0];
            // The instance is cast to BaseLayout; a class of another type throws
            // ClassCastException, which is not among the caught exceptions.
            BaseLayout layoutObj = (BaseLayout) layoutCtor.newInstance(this.context, this);
            return layoutObj.getContentView();
        } catch (SecurityException e) {
            logLayoutException(layoutClassName, e);
        } catch (IllegalArgumentException e) {
            logLayoutException(layoutClassName, e);
        } catch (ClassNotFoundException e) {
            logLayoutException(layoutClassName, e);
        } catch (InstantiationException e) {
            logLayoutException(layoutClassName, e);
        } catch (IllegalAccessException e) {
            logLayoutException(layoutClassName, e);
        } catch (InvocationTargetException e) {
            logLayoutException(layoutClassName, e);
        }

        return null;
    }

    /**
     * Logs through LibLog with the exception class name and full class name, so failed reflective
     * layouts show up in logs while the caller only gets null.
     */
    private void logLayoutException(String layout, Exception e) {
        LibLog.e(TAG, e.getClass().getSimpleName() + " while creating layout '" + layout + "'", e);
    }

    /*
     * Bitmaps
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>bitmap</code> is null or empty
     */
    public Bitmap getBitmap(String bitmap) {
        if (bitmap == null || bitmap.length() == 0) {
            throw new IllegalArgumentException("Bitmap name must not be null or empty");
        }

        Bitmap result = null;

        // Density picks the folder: densityDpi up to DENSITY_MEDIUM (160) gives "-mdpi", exactly
        // DENSITY_HIGH (240) gives "-hdpi", anything else gives "-xhdpi"; a density of 213 is
        // neither, so it gets "drawable-xhdpi".
        String folder = "drawable";
        if (displayMetrics != null) {
            if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
                folder = folder + "-mdpi";
            else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                folder = folder + "-hdpi";
            else
                folder = folder + "-xhdpi";
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // inScaled is false so the decoder keeps the file's pixel size instead of scaling it to
        // the screen density.
        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.DONUT)) {
            options.inScaled = false;
        }

        if (ClientConfig.get().usesAndroidResources()) {
            // The density folder name is used as the resource type first, then plain "drawable"; 0
            // from getIdentifier means not found in either and the result stays null.
            int resId = this.resources.getIdentifier(bitmap, folder, context.getPackageName());
            if (resId > 0) {
                result = BitmapFactory.decodeResource(this.resources, resId, options);
            } else {
                resId = this.resources.getIdentifier(bitmap, "drawable", context.getPackageName());
                if (resId > 0) {
                    result = BitmapFactory.decodeResource(this.resources, resId, options);
                }
            }
        } else {
            // With a name "logo" at 240 dpi this reads /garbero-res/drawable-hdpi/logo.png, then
            // /garbero-res/drawable/logo.png if the first is absent.
            byte[] bytes = getInternalBinaryResource(bitmap + ".png", folder);
            if (bytes != null) {
                // Decoding with the unscaling options means the bitmap keeps the exact pixel size
                // of the PNG file.
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } else {
                bytes = getInternalBinaryResource(bitmap + ".png", "drawable");
                if (bytes != null) {
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            }
        }

        return result;
    }

    /*
     * Drawables
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>drawable</code> is null or empty
     */
    public Drawable getDrawable(String drawable) {
        if (drawable == null || drawable.length() == 0) {
            throw new IllegalArgumentException("Drawable name must not be null or empty");
        }

        Drawable result = null;

        // Same density folder rule as getBitmap, used by the classpath lookups below.
        String folder = "drawable";
        if (displayMetrics != null) {
            if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                folder = folder + "-mdpi";
            } else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                folder = folder + "-hdpi";
            } else {
                folder = folder + "-xhdpi";
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        if (DeviceUtils.supportsApiVersion(Build.VERSION_CODES.DONUT)) {
            options.inScaled = false;
        }

        if (ClientConfig.get().usesAndroidResources()) {
            int resId = this.resources.getIdentifier(drawable, folder, context.getPackageName());
            if (resId > 0) {
                // In Android-resources mode the platform builds the Drawable itself, so nine-patch
                // handling and density come from the resource system.
                result = this.resources.getDrawable(resId);
            } else {
                resId = this.resources.getIdentifier(drawable, "drawable", context.getPackageName());
                if (resId > 0) {
                    result = this.resources.getDrawable(resId);
                }
            }
        } else {
            if (ClientConfig.get().usesAndroidResources()) {
                int resId = this.resources.getIdentifier(drawable, folder, context.getPackageName());
                if (resId > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(this.resources, resId, options);
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(bitmap);
                    }

                    result = new BitmapDrawable(bitmap);
                    if (displayMetrics != null) {
                        ((BitmapDrawable) result).setTargetDensity(displayMetrics);
                    }
                    return result;
                }

                resId = this.resources.getIdentifier(drawable, "drawable", context.getPackageName());

                if (resId > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(this.resources, resId);
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(bitmap);
                    }

                    result = new BitmapDrawable(bitmap);
                    if (displayMetrics != null) {
                        ((BitmapDrawable) result).setTargetDensity(displayMetrics);
                    }
                    return result;
                }
            } else {
                // Classpath lookup: a name ending in ".9", such as "button.9", reads button.9.png
                // and is wrapped in NinePatchDrawable; other names become a BitmapDrawable.
                byte[] bytes = getInternalBinaryResource(drawable + ".png", folder);

                if (bytes != null) {
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
                    }

                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                    result = new BitmapDrawable(bitmap);

                    // setTargetDensity makes the drawable's intrinsic size follow the display
                    // density rather than the bitmap's own.
                    if (displayMetrics != null) {
                        ((BitmapDrawable) result).setTargetDensity(displayMetrics);
                    }

                    return result;
                }

                // The plain "drawable" fallback decodes without the options object, so default
                // decoder scaling applies to these bitmaps.
                bytes = getInternalBinaryResource(drawable + ".png", "drawable");

                if (bytes != null) {
                    if (drawable.endsWith(".9")) {
                        return new NinePatchDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    }

                    result = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    if (displayMetrics != null) {
                        ((BitmapDrawable) result).setTargetDensity(displayMetrics);
                    }
                    return result;
                }
            }

            // Reached in classpath mode only when no PNG exists in either folder; the drawable is
            // then built in code by DrawableFactory.
            result = getDrawableFromFactory(drawable);
        }

        return result;
    }

    /**
     * Calls the public no-argument method "get" plus Strings.underscoresToCamelCase of the name on
     * DrawableFactory; any reflection failure is logged and yields null.
     */
    private Drawable getDrawableFromFactory(String drawable) {
        Class<?> dfClass = this.drawableFactory.getClass();
        try {
            Method m = dfClass.getMethod("get" + Strings.underscoresToCamelCase(drawable));
            // A getter returning something other than a Drawable throws ClassCastException, which
            // is not caught here.
            return (Drawable) m.invoke(this.drawableFactory);
        } catch (SecurityException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
        }
        return null;
    }

    /*
     * Resources (raw, XML, files, ...)
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>animation</code> is null or empty
     */
    public Animation getAnimation(String animation) {
        // The check still runs in classpath mode, where the method always returns null since there
        // is no code-based animation source.
        if (animation == null || animation.length() == 0) {
            throw new IllegalArgumentException("Animation name must not be null or empty");
        }

        Animation result = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int animId = this.resources.getIdentifier(animation, "anim", this.context.getPackageName());
            if (animId > 0) {
                // Loaded against the stored context, so the animation uses that context's
                // resources and theme.
                result = AnimationUtils.loadAnimation(this.context, animId);
            }
        }

        return result;
    }

    /**
     * @throws IllegalArgumentException
     *             if <code>name</code> is null or empty
     */
    public ColorStateList getColorList(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Color list name must not be null or empty");
        }

        ColorStateList result = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int colorListId = this.resources.getIdentifier(name, "color", this.context.getPackageName());
            if (colorListId > 0) {
                result = this.resources.getColorStateList(colorListId);
            }
        } else {
            // Classpath mode builds color lists in code only; there is no file-based lookup for
            // them.
            result = getColorListFromFactory(name);
        }

        return result;
    }

    /**
     * Same reflective getter convention as getDrawableFromFactory, applied to ColorListFactory.
     */
    private ColorStateList getColorListFromFactory(String name) {
        Class<?> clfClass = this.colorListFactory.getClass();
        try {
            Method m = clfClass.getMethod("get" + Strings.underscoresToCamelCase(name));
            return (ColorStateList) m.invoke(this.colorListFactory);
        } catch (SecurityException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Could not create color state list '" + name + "'", e);
        }

        return null;
    }

    /*
     * Values and texts
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>type</code> or <code>name</code> is null or empty
     */
    public String getValue(String type, String name) {
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException("Resource type must not be null or empty");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Resource name must not be null or empty");
        }

        if (ClientConfig.get().usesAndroidResources()) {
            String result = null;
            int valId = this.resources.getIdentifier(name, type, this.context.getPackageName());
            if (valId > 0) {
                TypedValue res = new TypedValue();
                // resolveRefs is false, so a value that is a reference to another resource is
                // coerced as the reference itself, not as the target's value.
                this.resources.getValue(valId, res, false);
                result = res.coerceToString().toString();
            }
            return result;
        } else {
            // Returns null when the type was never loaded or the name is not in it, so a missing
            // loadValues call looks like a missing value.
            Map<String, String> resValues = this.values.get(type);
            if (resValues != null) {
                return resValues.get(name);
            }
            return null;
        }
    }

    /**
     * @throws IllegalArgumentException
     *             if <code>string</code> is null or empty
     */
    public String getText(String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String name must not be null or empty");
        }

        if (ClientConfig.get().usesAndroidResources()) {
            String text = null;
            int stringId = this.resources.getIdentifier(string, "string", this.context.getPackageName());
            if (stringId > 0) {
                text = this.resources.getString(stringId);
            }
            return text;
        } else {
            // Classpath strings are those loaded under the "string" type, already unescaped during
            // loadValues.
            return getValue("string", string);
        }
    }

    /**
     * @throws IllegalArgumentException
     *             if <code>string</code> is null or empty
     */
    public String getString(String string, Object... formatArgs) {
        // getText performs the argument check, so a null or empty name throws from there.
        String result = null;
        String text = getText(string);
        if (text != null) {
            Formatter fmt = new Formatter();
            // Formats with the default locale; text "%1$d items" with argument 3 gives "3 items",
            // and a specifier that does not match its argument throws an IllegalFormatException.
            fmt.format(text, formatArgs);
            result = fmt.toString();
        }
        return result;
    }

    /*
     * Others
     */

    /**
     * @throws IllegalArgumentException
     *             if <code>name</code> is null or empty
     */
    public int getId(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name must be not null or empty");
        }

        int id = 0;
        if (ClientConfig.get().usesAndroidResources()) {
            // Android mode resolves the name as an "id" resource of the app package, giving 0 when
            // it is absent.
            id = this.resources.getIdentifier(name, "id", this.context.getPackageName());
        } else {
            // Classpath mode only knows names already passed to generateId; any other name gives
            // 0.
            Integer iden = this.identifiers.get(name);
            id = iden == null ? 0 : iden;
        }

        return id;
    }

    /**
     * Unlike the other lookups, a null or empty name returns null instead of throwing.
     */
    public View findViewByName(View parent, String viewName) {
        View view = null;

        if (viewName != null && viewName.length() != 0) {
            int viewId = getId(viewName);
            // Only positive ids are searched, so a 0 from getId means no view; parent must be
            // non-null once an id is found.
            if (viewId > 0) {
                view = parent.findViewById(viewId);
            }
        }

        return view;
    }

    /**
     * @throws IllegalArgumentException
     *             if <code>name</code> is null or empty
     */
    public InputStream getRaw(String name) {

        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name must not be null or empty");
        }

        if (ClientConfig.get().usesAndroidResources()) {
            InputStream stream = null;

            // The platform lookup uses the name as reduced by Files.getBaseName, while classpath
            // mode below uses the full name under /garbero-res/raw/.
            String resName = Files.getBaseName(name);
            int rawFileId = this.resources.getIdentifier(resName, "raw", this.context.getPackageName());
            if (rawFileId > 0) {
                // The caller owns the returned stream and must close it; null means the resource
                // was not found.
                stream = this.resources.openRawResource(rawFileId);
            }
            return stream;
        } else {
            return getInternalResourceStream(name, "raw");
        }
    }
}
