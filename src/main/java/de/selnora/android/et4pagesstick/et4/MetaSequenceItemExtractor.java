package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.vET2014A_MULTI.DeSelnoraET2014AMULTI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MetaSequenceItemExtractor {

    private final Context mCtx;
    /**
     * Selects whose language, experience, template and orientation are used when building items.
     */
    private final String viewportId;
    /**
     * Built once from the meta server setting read at construction, so a later change to that
     * setting does not reach this final client.
     */
    private final MetaApiClient mApiClient;

    MetaSequenceItemExtractor(final Context ctx, final String viewportId) {
        this.mCtx = ctx;
        this.viewportId = viewportId;
        this.mApiClient = new MetaApiClient(MetaApiClient.getUrl(ScreenSaverSettings.get(ctx).getMetaServer()));
    }

    /**
     * Returns an empty list, never null, when mres is null or has no results; otherwise it returns
     * the items of all results concatenated in their order.
     */
    public List<SequenceItem> meta2ImageInfo(DeSelnoraET2014AMULTI.MultiResult mres) {
        List<SequenceItem> ret = new ArrayList<>();
        if (mres != null) {
            if (mres.getResultsCount() > 0) {
                for (DeSelnoraET2014AMULTI.Result result : mres.getResultsList()) {
                    ret.addAll(meta2ImageInfo(result));
                }
            }
        }
        return ret;
    }

    private List<SequenceItem> meta2ImageInfo(DeSelnoraET2014AMULTI.Result res) {
        List<SequenceItem> ret = new ArrayList<>();

        // Settings are read once per result, so every item in that result shares the same
        // language, experience, template and orientation.
        final ViewportSettings vset = InternalSettings.getViewPort(mCtx, viewportId);
        final InternalSettings iset = InternalSettings.get(mCtx);
        final int viewportOrientation = ViewportSettings.getViewPortOrientation(mCtx, iset, viewportId);

        if (res.getItemsCount() > 0) {
            for (DeSelnoraET2014AMULTI.Item item : res.getItemsList()) {
                // An item without media objects contributes nothing.
                if (item.getMediaObjectsCount() != 0) {
                    SequenceItem ii = null;
                    boolean hasPortraitImage = false;
                    if (viewportOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        hasPortraitImage = containsAtLeastOnePortraitImage(item.getMediaObjectsList());
                    }
                    for (DeSelnoraET2014AMULTI.MediaObject mo : item.getMediaObjectsList()) {
                        if(!TextUtils.isEmpty(mo.getType()) &&
                                mo.getType().startsWith("image/") &&
                                ((hasPortraitImage && "portrait".equals(mo.getRel())) ||
                                        (!hasPortraitImage && !"portrait".equals(mo.getRel())))) {
                            // Parse item meta
                            final String time = buildSubtitleWithTimeAndStuff(item);
                            final String copyright = buildCopyrightText(item, mo);
                            // Both detail links differ only in the segment after the experience: a
                            // fixed wlan segment for the QR fallback, and the viewport template
                            // for detailsUrl, which getNoGalleryUrl later rewrites.
                            final String pagesUrl = String.format("https://detailpages.example/%1$s/%2$s/wlan/detail/%3$s/%4$s/s", vset.getLanguage(), vset.getExperience(), item.getType(), item.getGlobalId());
                            final String tvPagesUrl = String.format("https://detailpages.example/%1$s/%2$s/%5$s/detail/%3$s/%4$s/s", vset.getLanguage(), vset.getExperience(), item.getType(), item.getGlobalId(), vset.getTemplate());
                            final String canonicalUrl = getCanonicalUrl(item);
                            // If the item has a canonical media link, it is shortened in place of
                            // the built detail page link.
                            final String shortQrCodeUrl = mApiClient.shorten(null != canonicalUrl ? canonicalUrl : pagesUrl);

                            // The city is appended after a comma only when it is present and the
                            // city setting is on; e.g. title Museum and city Bonn give "Museum,
                            // Bonn".
                            final String metaTitle = item.getTitle() + (!TextUtils.isEmpty(item.getCity())
                                    && ScreenSaverSettings.get(mCtx).useCity() ? ", " + item.getCity() : "");

                            // Create sequence item
                            ii = SequenceItem.newImage(
                                    /* url     */ mo.getUrl(),
                                    /* title   */ metaTitle,
                                    /* subtitle*/ time,
                                    /* cp      */ copyright,
                                    /* details */ tvPagesUrl,
                                    /* shorturl*/ shortQrCodeUrl
                            );

                            // Each item gets a fresh options map; keys set here are read back
                            // through getOptionString, e.g. cacheHack and imageResizerExtraParams
                            // in SequenceItem.getResizedImageUrl.
                            ii.options = new HashMap<>();
                            ii.options.put("title", item.getTitle());
                            if (!TextUtils.isEmpty(item.getCity())) {
                                ii.options.put("city", item.getCity());
                            }
                            ii.options.put("categories", TextUtils.join(", ", item.getCategoriesList()));
                            // time holds the short interval form and timeLong the same with " um "
                            // and " Uhr" added; both are null when the interval attributes are
                            // missing or unparseable.
                            ii.options.put("time", buildSubtitleTimeV2(item, false));
                            ii.options.put("timeLong", buildSubtitleTimeV2(item, true));
                            ii.options.put("tourinfo", buildSubtitleTourInfo(item));
                            // The timestamp is taken once here, so the suffix later appended to
                            // the resized URL changes per extraction, not per display.
                            if ("webcam".equals(mo.getRel())) {
                                ii.options.put("cacheHack", "&cache=no&_cachehack_=" + Calendar.getInstance().getTimeInMillis());
                            }

                            String imageResizerExtraParams = null;
                            // A focus point is sent when either coordinate is non-zero and not
                            // NaN. Locale.US keeps the decimal point, so 0.5 and 0.25 give
                            // "&focuspoint=0.50,0.25" whatever the device locale.
                            if ((!Double.isNaN(mo.getFocusX()) && 0 != mo.getFocusX()) ||
                                    (0 != mo.getFocusY() && !Double.isNaN(mo.getFocusY()))) {
                                imageResizerExtraParams = String.format(Locale.US, "&focuspoint=%.2f,%.2f",
                                        mo.getFocusX(), mo.getFocusY());
                            }
                            if (null != imageResizerExtraParams) {
                                ii.options.put("imageResizerExtraParams", imageResizerExtraParams);
                            }

                            extractMoreOptions(item, ii);

                            // Add to sequence
                            ret.add(ii);

                            // Articles keep their whole gallery, other items stop after the first image.
                            if (!item.getType().equals("Article")) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    private static boolean containsAtLeastOnePortraitImage(List<DeSelnoraET2014AMULTI.MediaObject> medias) {
        for (DeSelnoraET2014AMULTI.MediaObject mo : medias) {
            if(!TextUtils.isEmpty(mo.getType()) &&
                    mo.getType().startsWith("image/") &&
                    "portrait".equals(mo.getRel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Event start for the subtitle, falling back to interval_first_match_start when interval_start
     * is absent. It is formatted as weekday, day, month name and HH:mm in the default locale, or
     * null when no start exists or it cannot be parsed.
     */
    private static String buildSubtitleTime(DeSelnoraET2014AMULTI.Item item) {
        // Try to parse output
        DeSelnoraET2014AMULTI.Attribute attrStart = getAttribute("interval_start", item.getAttributesList());
        if (attrStart == null) {
            attrStart = getAttribute("interval_first_match_start", item.getAttributesList());
        }
        if (attrStart != null) {
            SimpleDateFormat sdfIn = new SimpleDateFormat(getMetaDateFormatPattern());
            SimpleDateFormat sdfOut = new SimpleDateFormat("EEEE, d. MMMM HH:mm");
            try {
                Date dateIn = sdfIn.parse(attrStart.getValue());
                return sdfOut.format(dateIn);
            } catch (ParseException e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Needs both a start and an end attribute, each falling back to its first_match variant;
     * otherwise, or on a parse error, it returns null. The other two attributes are looked up the
     * same way.
     */
    private static String buildSubtitleTimeV2(DeSelnoraET2014AMULTI.Item item, boolean longForm) {
        // Try to parse output
        DeSelnoraET2014AMULTI.Attribute attrStart = getAttribute("interval_start", item.getAttributesList());
        if (attrStart == null) {
            attrStart = getAttribute("interval_first_match_start", item.getAttributesList());
        }
        DeSelnoraET2014AMULTI.Attribute attrEnd = getAttribute("interval_end", item.getAttributesList());
        if (attrEnd == null) {
            attrEnd = getAttribute("interval_first_match_end", item.getAttributesList());
        }
        DeSelnoraET2014AMULTI.Attribute attrHideEnd = getAttribute("interval_hide_end", item.getAttributesList());
        if (attrHideEnd == null) {
            attrHideEnd = getAttribute("interval_first_match_hide_end", item.getAttributesList());
        }
        if (attrStart != null && attrEnd != null) {
            SimpleDateFormat sdfIn = new SimpleDateFormat(getMetaDateFormatPattern());
            SimpleDateFormat sdfOutFrom = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            SimpleDateFormat sdfOutFromAllday = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat sdfOutTo = new SimpleDateFormat("HH:mm");
            try {
                Date dateInFrom = sdfIn.parse(attrStart.getValue());
                Date dateInTo = sdfIn.parse(attrEnd.getValue());
                Calendar calFrom = Calendar.getInstance();
                calFrom.setTime(dateInFrom);
                Calendar calTo = Calendar.getInstance();
                calTo.setTime(dateInTo);

                // Only the exact value "true" hides the end; a missing attribute or any other
                // value keeps it.
                boolean hideEnd = false;
                if (attrHideEnd != null) {
                    if ("true".equals(attrHideEnd.getValue())) {
                        hideEnd = true;
                    }
                }
                boolean sameDay = false;
                // Day-of-year alone would match the same day in different years, so the year is
                // compared too.
                if (calFrom.get(Calendar.DAY_OF_YEAR) == calTo.get(Calendar.DAY_OF_YEAR) &&
                        calFrom.get(Calendar.YEAR) == calTo.get(Calendar.YEAR)) {
                    sameDay = true;
                }
                boolean allDay = false;
                if (calFrom.get(Calendar.HOUR_OF_DAY) == 0 && calFrom.get(Calendar.MINUTE) == 0 && calFrom.get(Calendar.SECOND) == 0 &&
                        calTo.get(Calendar.HOUR_OF_DAY) == 0 && calTo.get(Calendar.MINUTE) == 0 && calTo.get(Calendar.SECOND) == 0) {
                    allDay = true;
                }

                String tmp;
                // Start and end on the same calendar day with the end shown give "dd.MM.yyyy HH:mm
                // - HH:mm". In every other case only the start is shown, and its time is dropped
                // when both start and end fall exactly at midnight.
                if (!hideEnd && sameDay) {
                    tmp = sdfOutFrom.format(dateInFrom) + " - " + sdfOutTo.format(dateInTo);
                } else {
                    if (allDay) {
                        tmp = sdfOutFromAllday.format(dateInFrom);
                    } else {
                        tmp = sdfOutFrom.format(dateInFrom);
                    }
                }
                // A length over 10 means a time follows the date, because "dd.MM.yyyy" alone is
                // exactly 10 characters. The first space, after the date, becomes " um ", so
                // "dd.MM.yyyy HH:mm - HH:mm" reads "dd.MM.yyyy um HH:mm - HH:mm Uhr".
                if (longForm && tmp.length() > 10) {
                    tmp = tmp.replaceFirst(" ", " um ") + " Uhr";
                }
                return tmp;
            } catch (ParseException e) {
                // ignore
            }
        }
        return null;
    }

    private static String getMetaDateFormatPattern() {
        // The ISO 8601 zone letter X, which also parses offsets like +01:00 or Z, is only
        // available from API 24; older levels use Z, which expects RFC 822 offsets like +0100.
        return Build.VERSION.SDK_INT >= 24 ? "yyyy-MM-dd'T'HH:mm:ssX" : "yyyy-MM-dd'T'HH:mm:ssZ";
    }

    /**
     * Joins length, duration and difficulty text with " · " for any item type, giving an empty
     * string when none is present; the duration is truncated to int before formatting.
     */
    private static String buildSubtitleTourInfo(DeSelnoraET2014AMULTI.Item item){
        ArrayList<String> timeParts = new ArrayList<>();
        if (item.hasLength()) {
            timeParts.add(Utils.formatDistance(item.getLength()));
        }
        if (item.hasDuration()) {
            timeParts.add(Utils.formatDuration((int) item.getDuration()));
        }
        DeSelnoraET2014AMULTI.Text difficulty = getText("difficulty", item.getTextsList());
        if (difficulty != null && !TextUtils.isEmpty(difficulty.getValue())) {
            timeParts.add(difficulty.getValue());
        }
        return StringUtils.join(timeParts, " · ");
    }

    /**
     * Joins up to three kinds of parts with " · ": the start time for Event items, all categories
     * comma-separated, and for Tour items length, duration and difficulty. An item with none of
     * these gives an empty string.
     */
    private static String buildSubtitleWithTimeAndStuff(DeSelnoraET2014AMULTI.Item item) {
        // Build subtitle from event time, categories and tour info
        ArrayList<String> timeParts = new ArrayList<>();
        if (item.getType().equals("Event")) {
            String tmp = buildSubtitleTime(item);
            if (tmp != null) {
                timeParts.add(tmp);
            }
        }
        if (item.getCategoriesCount() > 0) {
            timeParts.add(StringUtils.join(item.getCategoriesList(), ", "));
        }
        if (item.getType().equals("Tour")) {
            if (item.hasLength()) {
                timeParts.add(Utils.formatDistance(item.getLength()));
            }
            if (item.hasDuration()) {
                timeParts.add(Utils.formatDuration((int) item.getDuration()));
            }
            DeSelnoraET2014AMULTI.Text difficulty = getText("difficulty", item.getTextsList());
            if (difficulty != null && !TextUtils.isEmpty(difficulty.getValue())) {
                timeParts.add(difficulty.getValue());
            }
        }
        return StringUtils.join(timeParts, " · ");
    }

    /**
     * Joins the non-empty parts with ", " in a fixed order: image source, organisation, organizer,
     * data source. E.g. source X and organizer Y give "Bild © X, Veranstalter: Y"; with no parts
     * the result is the empty string.
     */
    private static String buildCopyrightText(DeSelnoraET2014AMULTI.Item item, DeSelnoraET2014AMULTI.MediaObject mo) {
        // Build copyright notice
        String copyright = "";
        if (!TextUtils.isEmpty(mo.getSource())) {
            copyright += "Bild © " + mo.getSource();
        }
        DeSelnoraET2014AMULTI.Address organisation = getAddress("organisation", item.getAddressesList());
        String organisationvalue = organisation != null ? organisation.getName() : null;
        if (!TextUtils.isEmpty(organisationvalue)) {
            if (copyright.length() > 0) {
                copyright += ", ";
            }
            copyright += "Organisation: " + organisationvalue;
        }
        DeSelnoraET2014AMULTI.Address organiser = getAddress("organizer", item.getAddressesList());
        String organiservalue = organiser != null ? organiser.getName() : null;
        if (!TextUtils.isEmpty(organiservalue)) {
            if (copyright.length() > 0) {
                copyright += ", ";
            }
            copyright += "Veranstalter: " + organiservalue;
        }
        if (item.getSource() != null) {
            if (!TextUtils.isEmpty(item.getSource().getValue())) {
                if (copyright.length() > 0) {
                    copyright += ", ";
                }
                copyright += "Datenquelle: " + item.getSource().getValue();
            }
        }
        return copyright;
    }

    /**
     * Adds type, highlight, price, last-changed date and teaser to the item's options, so
     * ii.options must already be set.
     */
    private static void extractMoreOptions(DeSelnoraET2014AMULTI.Item item, SequenceItem ii) {
        ii.options.put("type", item.getType());

        // The highlight key is only written when true, so readers see it as absent rather than
        // false.
        if (item.getHighlight()) {
            ii.options.put("highlight", true);
        }

        DeSelnoraET2014AMULTI.Number price = getNumber("Price", item.getNumbersList());
        DeSelnoraET2014AMULTI.Attribute currencyName = getAttribute("Currency", item.getAttributesList());
        // Price needs a Number of type Price above zero. The currency comes from the Currency
        // attribute or defaults to EUR, and the default locale sets the decimal separator, e.g.
        // 12.5 gives "ab 12,50 EUR" under a German locale.
        if (null != price && price.getValue() > 0) {
            String currency = null == currencyName ? "EUR" : currencyName.getValue();
            ii.options.put("price", String.format(Locale.getDefault(), "ab %1$.2f %2$s",
                    price.getValue(), currency));
        }
        if (item.hasChanged()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            ii.options.put("changed", sdf.format(DTO2Date(item.getChanged())));
        }

        // teaser
        for (DeSelnoraET2014AMULTI.Text txt : item.getTextsList()) {
            if ("teaser".equals(txt.getRel())) {
                if ("text/plain".equals(txt.getType())) {
                    ii.options.put("teaser", txt.getValue());
                    break;
                }
            }
        }
    }

    @Nullable
    private static String getCanonicalUrl(DeSelnoraET2014AMULTI.Item item) {
        if (null != item) {
            for (DeSelnoraET2014AMULTI.MediaObject mo : item.getMediaObjectsList()) {
                if ("canonical".equals(mo.getRel())) {
                    return mo.getUrl();
                }
            }
        }
        return null;
    }

    private boolean containsSomeData(DeSelnoraET2014AMULTI.MultiResult mres) {
        for (DeSelnoraET2014AMULTI.Result res : mres.getResultsList()) {
            if (res.getItemsCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each lookup below scans linearly and returns the first match or null; this one compares the
     * key with the attribute's key.
     */
    private static DeSelnoraET2014AMULTI.Attribute getAttribute(String key, List<DeSelnoraET2014AMULTI.Attribute> attrlist) {
        for (DeSelnoraET2014AMULTI.Attribute attr : attrlist) {
            if (key.equals(attr.getKey())) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Matches key against the text's type, e.g. "difficulty".
     */
    private static DeSelnoraET2014AMULTI.Text getText(String key, List<DeSelnoraET2014AMULTI.Text> txtlist) {
        for (DeSelnoraET2014AMULTI.Text txt : txtlist) {
            if (txt.getType().equals(key)) {
                return txt;
            }
        }
        return null;
    }

    /**
     * Matches key against the address's rel, e.g. "organisation" or "organizer".
     */
    private static DeSelnoraET2014AMULTI.Address getAddress(String key, List<DeSelnoraET2014AMULTI.Address> addrlist) {
        for (DeSelnoraET2014AMULTI.Address addr : addrlist) {
            if (addr.getRel().equals(key)) {
                return addr;
            }
        }
        return null;
    }

    /**
     * Matches key against the number's type, e.g. "Price".
     */
    private static DeSelnoraET2014AMULTI.Number getNumber(String key, List<DeSelnoraET2014AMULTI.Number> numlist) {
        for (DeSelnoraET2014AMULTI.Number num : numlist) {
            if (key.equals(num.getType())) {
                return num;
            }
        }
        return null;
    }

    private static Date DTO2Date(DeSelnoraET2014AMULTI.DateTimeOffset dto) {
        // The timestamp is in seconds; multiplying by 1000L in long arithmetic gives the
        // milliseconds Date expects.
        return new Date(dto.getTimestamp() * 1000L);
    }
}
