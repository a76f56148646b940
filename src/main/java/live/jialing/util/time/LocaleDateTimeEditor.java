/*
 * Property editor that turns request text into a LocalDate, LocalTime or LocalDateTime using one
 * fixed pattern, and formats values back with the same pattern. Blank input becomes null only when
 * allowEmpty is set.
 */
package live.jialing.util.time;

import java.beans.PropertyEditorSupport;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.apache.commons.lang3.StringUtils;

/**
 * LocalDateTime、LocalDate、LocalTime 参数绑定
 */
public class LocaleDateTimeEditor extends PropertyEditorSupport {

    /**
     * Any class other than LocalDate or LocalTime is parsed as LocalDateTime.
     */
    private final Class type;

    private final DateTimeFormatter formatter;

    private final boolean allowEmpty;

    public LocaleDateTimeEditor(Class type, String pattern, boolean allowEmpty) {
        this.type = type;
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // When allowEmpty is false, blank text goes on to the parser and is rejected there.
        if (allowEmpty && StringUtils.isBlank(text)) {
            setValue(null);
            return;
        }
        try {
            // Parsing to an accessor first lets one formatter serve all three types. from() then
            // throws DateTimeException if the pattern lacks the fields it needs, for example a
            // date-only pattern used for LocalDateTime.
            TemporalAccessor parsed = formatter.parse(text.trim());
            if (type == LocalDate.class) {
                setValue(LocalDate.from(parsed));
            } else if (type == LocalTime.class) {
                setValue(LocalTime.from(parsed));
            } else {
                setValue(LocalDateTime.from(parsed));
            }
        } catch (DateTimeException ex) {
            // PropertyEditor reports bad text with IllegalArgumentException; in the tests, a time
            // of 25:00:00 comes back as 400.
            throw new IllegalArgumentException("Could not parse date: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String getAsText() {
        TemporalAccessor value = (TemporalAccessor) getValue();
        // A null value prints as empty text, which matches the allowEmpty case.
        return value == null ? "" : formatter.format(value);
    }
}
