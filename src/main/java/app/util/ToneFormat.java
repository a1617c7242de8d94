package app.util;

/**
 * Represents format of a tone, with tone indicator or not
 */
public class ToneFormat {

    /**
     * With tone mark like 'ā,ǒ,ḿ'
     */
    public static final ToneFormat WITH_TONE_MARK = new ToneFormat("WITH_TONE_MARK");

    /**
     * With out tone mark
     */
    public static final ToneFormat WITHOUT_TONE = new ToneFormat("WITHOUT_TONE");

    /**
     * With tone number like 'a1, m2'
     */
    public static final ToneFormat WITH_TONE_NUMBER = new ToneFormat("WITH_TONE_NUMBER");


    /**
     * Only names the constant. The protected constructor limits instances to these constants and
     * to subclasses.
     */
    private String label;

    protected ToneFormat(String label) {
        this.label = label;
    }
}
