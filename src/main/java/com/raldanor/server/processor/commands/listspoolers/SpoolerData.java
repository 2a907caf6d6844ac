package com.raldanor.server.processor.commands.listspoolers;

import com.raldanor.common.service.Spooler;
import com.raldanor.repository.DefaultSpoolerDetails;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class just implements the RaldaNor-specific part of some spooler
 * data, the totally-RaldaNor-agnostic part is delegated to
 * {@link DefaultSpoolerDetails}.
 * <p>
 * This class can then be used instead of a {@link Spooler} when the additional
 * <code>&lt;ef:items&gt;</code> tag is needed.
 *
 */
public final class SpoolerData
extends DefaultSpoolerDetails {

    private static final String HIDDEN = "hidden";
    private final String pattern, locale;
    private      int items;


    /**
     * Build a new {@link SpoolerData} wrapper out of a {@link Spooler}.
     *
     * @param spooler The {@link Spooler} to wrap.
     * @param countHiddenFiles if true all the files, even the hidden ones,
     * will be counted when setting the {@link #getItems()}.
     */
    public SpoolerData(final Spooler spooler, final boolean countHiddenFiles, final String pattern, final String locale) {
        // The count is read from the spooler once, at construction. Later changes in the spooler
        // do not change getItems().
        this(spooler, spooler.length(countHiddenFiles), pattern, locale);
    }


    public SpoolerData(final Spooler spooler, final int items, final String pattern, final String locale) {
        super(spooler);
        // Negative counts are clamped to 0, e.g. -3 becomes 0. This keeps the hidden test below
        // and the ef:items text from ever starting negative.
        this.items = (items > 0) ? items : 0;
        this.pattern = pattern;
        this.locale = locale;
    }

    /**
     * Package-private so that SpoolerDataSet can fold a duplicate's count into the stored
     * instance. The sum is not clamped here.
     */
    void incrementItems(final int num) {
        this.items += num;
    }


    public int getItems(){
        return this.items;
    }

    public String getPattern(){
        return this.pattern;
    }

    public String getLocale(){
        return this.locale;
    }

    @Override
    public String toString() {
        return this.getUri() + " (" + this.getItems() + ")";
    }


    @Override
    protected void addExtra(final Document doc, final Element element) {

        // empty data spoolers are hidden unless their data is always visible
        if (
                this.getItems() == 0 &&
                "data".equals(this.getMetadata("EF_SPOOLER_TYPE")) &&
                !"always".equals(this.getMetadata("EF_SPOOLER_DATA_VISIBILITY"))
        ){
            element.setAttribute(HIDDEN, "true");
        }
        // The ef:items child is appended even when the element was marked hidden, so an empty
        // spooler still reports 0.
        final Element tmpEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:items");
        tmpEl.setTextContent(Integer.toString(this.getItems()));
        element.appendChild(tmpEl);
    }

}
