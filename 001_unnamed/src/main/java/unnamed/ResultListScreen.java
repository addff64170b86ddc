/*
 * Shows the details of the LibraryEntry passed to setHost, which must come before appear because
 * appear reads it straight away. appear builds a header that slides in from the top, then a group
 * of label/value rows that slides in from the left, and puts a back button on the soft bar.
 * disappear hands both panels back to the canvas. paint draws the header, the rows and then the
 * bar. A row whose value is null keeps its label hidden, and its value shows an empty string.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.sawgrass.LibraryEntry;

/**
 * The details of one library entry: what it and its track hold beyond the track view, one label
 * and value a row (the time it was tagged, the record label, the genre and sub-genre, the shared
 * message); rows without a value stay hidden. The back keys return.
 */
public final class ResultListScreen extends Screen {
    private LibraryEntry host;
    private TextItem header;
    private SlidePanel headerPanel;
    private SlidePanel rowPanel;
    private StyledItem backButton;
    /** Label, value, label, value... */
    TextItem[] rows;

    public final void setHost(LibraryEntry host) {
        this.host = host;
    }

    public final Image getIcon() {
        return midlet.loadImage((short) 5377);
    }

    public final void appear() {
        header = canvas.createHeader((short) 16415);
        headerPanel = new SlidePanel();
        headerPanel.setContent(header);
        headerPanel.slideInFromTop(midlet.percentOf(20));
        canvas.addEntry(headerPanel, true);

        Track track = host.getTrack();
        // Each inner pair is a label and its value; name returns null for an absent reference, so
        // with no sub-genre reference the "Sub-genre" label stays invisible.
        String[][] texts = { { "Tagged", host.getTimeString() }, { "Label", name(track.getArtSmall()) },
                { "Genre", name(track.getArtMedium()) }, { "Sub-genre", name(track.getArtLarge()) },
                { "Message", track.getSummaryValue() } };
        TextItem[] labels = new TextItem[texts.length];
        // Twice as long as texts: label i sits at 2i and its value at 2i+1, so "Genre" (i = 2)
        // fills rows[4] and rows[5].
        rows = new TextItem[texts.length * 2];
        ItemGroup group = new ItemGroup();
        for (int i = 0; i < texts.length; i++) {
            TextItem label = new TextItem();
            label.setText(texts[i][0]);
            label.setStyleLevel(1);
            label.setVisible(texts[i][1] != null);
            ScrollingItem value = new ScrollingItem();
            value.setText(texts[i][1] == null ? "" : texts[i][1]);
            value.setStyleLevel(2);
            labels[i] = label;
            rows[2 * i] = label;
            rows[2 * i + 1] = value;
            group.append2(label);
            group.append2(value);
        }
        // Only the labels are stacked, starting below the header's bottom edge; the pair layout
        // that follows works on the full rows array.
        UiComponent.layoutVertical(labels, header.getBottom() + midlet.getPrimaryColor(), midlet.getPrimaryColor());
        TextItem.layoutGroup(labels, midlet.getBackgroundColor());
        TextItem.layoutPairs(rows, midlet.getCursorColor());
        // The scroll width is the shared bounds width less a margin; rows holds the labels as well
        // as the values.
        ScrollingItem.resetScrolling(rows, GameNode.getSharedBounds().getWidth() - midlet.getBackgroundColor());
        rowPanel = new SlidePanel();
        rowPanel.setContent(group);
        rowPanel.slideInFromLeft(midlet.percentOf(20));
        canvas.addEntry(rowPanel, true);

        backButton = canvas.createRightButton((short) 16397);
        canvas.getBarItems().append2(backButton);
        canvas.showSoftBar();
    }

    /**
     * Yields null when the reference is absent, which is what hides that row.
     */
    private static String name(Reference reference) {
        return Reference.isPresent(reference) ? reference.getName() : null;
    }

    /**
     * Hands the panels back in the reverse of the order appear added them, then hides the soft bar
     * it showed.
     */
    public final void disappear() {
        canvas.replaceEntry(rowPanel, true);
        canvas.replaceEntry(headerPanel, true);
        canvas.hideSoftBar();
    }

    public final void paint(Graphics g) {
        headerPanel.paint(g);
        rowPanel.paint(g);
        canvas.paintBar(g);
    }

    /**
     * Cancel, clear and the right soft key all leave the screen, marking the back button selected
     * first; any other key returns false and is not consumed.
     */
    public final boolean onKeyPressed(int keyCode, int gameAction) {
        if (keyCode == canvas.getCancelKey() || keyCode == canvas.getClearKey() || keyCode == canvas.getRightSoftKey()) {
            backButton.setSelected(true);
            midlet.goBack();
            return true;
        }
        return false;
    }

    /**
     * Repeated keys are never consumed here.
     */
    public final boolean onKeyRepeated(int keyCode, int gameAction) {
        return false;
    }

    public final void onDialogEvent(int dialogId, int code, boolean confirmed) {
    }

    public final void onCallback(int value) {
    }
}
