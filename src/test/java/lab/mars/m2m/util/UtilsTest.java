/*
 * Tests Utils.check_fc, which decides whether one resource passes filter criteria. passes builds
 * the criteria with a callback and stamps a fixed type, times and expiry onto a sample content
 * instance or a Tagged resource before the check. The cases pin down that time, size and state-tag
 * bounds include the lower limit and exclude the upper one. They also show that label, type and
 * format lists match on any one entry, and that a named attribute must exist and hold the given
 * value.
 */
package lab.mars.m2m.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import lab.mars.m2m.example.Example;
import lab.mars.m2m.protocol.HasStateTag;
import lab.mars.m2m.protocol.common.m2m_attribute;
import lab.mars.m2m.protocol.common.m2m_filterCriteria;
import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.protocol.resource.m2m_resource;

class UtilsTest {
    /**
     * Nanos are cut so the Date below, which keeps only milliseconds, stands for exactly the same
     * instant.
     */
    private static final LocalDateTime NOW = LocalDateTime.now().withNano(0);
    private static final Date DATE = Date.from(NOW.atZone(ZoneId.systemDefault()).toInstant());

    /**
     * A resource with a fixed state tag of 3 and none of a content instance's fields, so label and
     * attribute filters fail on it.
     */
    public static class Tagged extends m2m_resource implements HasStateTag {
        @Override
        public Integer getStateTag() {
            return 3;
        }
    }

    /**
     * @return whether a content instance of type 4, cnf "celsius", size 21, label "temperature",
     * made, modified and expiring at NOW, passes the criteria
     */
    private static boolean passes(Consumer<m2m_filterCriteria> criteria) {
        return passes(criteria, Example.reading("celsius", 21, "temperature"));
    }

    private static boolean passes(Consumer<m2m_filterCriteria> criteria, m2m_resource resource) {
        m2m_filterCriteria fc = new m2m_filterCriteria();
        criteria.accept(fc);
        // Type and times are overwritten on each call; only content instances get an expiry.
        resource.ty = 4;
        resource.ct = resource.lt = DATE;
        if (resource instanceof m2m_ContentInstance) ((m2m_ContentInstance) resource).et = DATE;
        return Utils.check_fc(fc, resource);
    }

    private static List<m2m_attribute> atr(String name, Object value) {
        m2m_attribute attribute = new m2m_attribute();
        attribute.name = name;
        attribute.value = value;
        return List.of(attribute);
    }

    @Test
    void timesAreBoundFromBelowInclusiveAndFromAboveExclusive() {
        // All three times equal NOW, so each lower bound at NOW passes and each upper bound at NOW
        // plus one second passes.
        assertTrue(passes(fc -> {
            fc.cra = fc.ms = fc.exa = NOW;
            fc.crb = fc.us = fc.exb = NOW.plusSeconds(1);
        }));
        // ct equals NOW, and crb at NOW fails, so the upper bound is exclusive.
        assertFalse(passes(fc -> fc.crb = NOW));
        assertFalse(passes(fc -> fc.cra = NOW.plusSeconds(1)));
        assertFalse(passes(fc -> fc.us = NOW));
        assertFalse(passes(fc -> fc.ms = NOW.plusSeconds(1)));
        assertFalse(passes(fc -> fc.exb = NOW));
        assertFalse(passes(fc -> fc.exa = NOW.plusSeconds(1)));
    }

    @Test
    void stateTagLabelsAndTypes() {
        // On tag 3, stb of 3 passes and stb of 4 fails, while sts of 3 fails.
        assertTrue(passes(fc -> fc.stb = 3, new Tagged()));
        assertFalse(passes(fc -> fc.sts = 3, new Tagged()));
        assertFalse(passes(fc -> fc.stb = 4, new Tagged()));
        // One matching label is enough.
        assertTrue(passes(fc -> fc.lbl = List.of("humidity", "temperature")));
        assertFalse(passes(fc -> fc.lbl = List.of("humidity")));
        assertFalse(passes(fc -> fc.lbl = List.of("temperature"), new Tagged()));
        // One matching type is enough.
        assertTrue(passes(fc -> fc.rty = List.of(3, 4)));
        assertFalse(passes(fc -> fc.rty = List.of(3)));
    }

    @Test
    void contentSizeFormatAndAttributes() {
        assertTrue(passes(fc -> {
            fc.sza = 21;
            fc.szb = 22;
            fc.cty = List.of("celsius");
            fc.atr = atr("cs", 21);
        }));
        // Size 21 fails szb of 21 but passed sza of 21: inclusive below, exclusive above.
        assertFalse(passes(fc -> fc.szb = 21));
        assertFalse(passes(fc -> fc.sza = 22));
        assertFalse(passes(fc -> fc.cty = List.of("percent")));
        // An empty format list does not restrict.
        assertTrue(passes(fc -> fc.cty = List.of()));
        assertFalse(passes(fc -> fc.atr = atr("cnf", "percent")));
        // An attribute name the resource lacks fails the check.
        assertFalse(passes(fc -> fc.atr = atr("xyz", "celsius")));
        assertFalse(passes(fc -> fc.atr = atr("lbl", List.of("temperature")), new Tagged()));
    }
}
