/*
 * Decides whether a resource passes a filter, where every criterion that is set narrows the match
 * and any null or empty criterion is skipped. check_fc tests creation and modification times
 * first. It then checks state tag, expiry, labels, resource type, content size and format, and
 * finally named field values read through the KryoConfiguration access table. Each Date is
 * converted to a local time in the system zone before it is compared.
 */
package lab.mars.m2m.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import lab.mars.m2m.protocol.HasStateTag;
import lab.mars.m2m.protocol.common.m2m_attribute;
import lab.mars.m2m.protocol.common.m2m_filterCriteria;
import lab.mars.m2m.protocol.resource.m2m_ContentInstance;
import lab.mars.m2m.protocol.resource.m2m_regularResource;
import lab.mars.m2m.protocol.resource.m2m_resource;
import lab.mars.m2m.reflection.KryoConfiguration;

public class Utils {
    /**
     * Lower bounds (cra, ms, stb, exa, sza) are inclusive and upper bounds (crb, us, sts, exb,
     * szb) are exclusive. For example, with cra at 10:00 and crb at 11:00, a ct of 10:00 passes
     * and a ct of 11:00 fails.
     */
    public static boolean check_fc(m2m_filterCriteria fc, m2m_resource resource) {
        // 都包含
        if (before(fc.crb, resource.ct) && after(fc.cra, resource.ct)) {
            if (after(fc.ms, resource.lt) && before(fc.us, resource.lt)) {
                if (resource instanceof HasStateTag) {
                    Integer st = ((HasStateTag) resource).getStateTag();
                    if (!smaller(fc.sts, st) || !bigger(fc.stb, st))
                        return false;
                }
                if (resource instanceof m2m_regularResource) {
                    m2m_regularResource regular = (m2m_regularResource) resource;
                    if (!before(fc.exb, regular.et) || !after(fc.exa, regular.et))
                        return false;
                }
                // One shared label is enough. A resource labelled a and b passes a filter listing
                // b and c, but a resource with no labels fails any non-empty label filter.
                if (fc.lbl != null && fc.lbl.size() != 0) {
                    if (resource.lbl == null || resource.lbl.size() == 0)
                        return false;
                    else {
                        boolean contained = false;
                        for (String label : resource.lbl) {
                            if (fc.lbl.contains(label)) {
                                contained = true;
                                break;
                            }
                        }
                        if (!contained) return false;
                    }
                }
                // A null or empty type list accepts every resource type.
                if (fc.rty != null && fc.rty.size() != 0 && !fc.rty.contains(resource.ty))
                    return false;
                if (resource instanceof m2m_ContentInstance) {
                    m2m_ContentInstance ci = (m2m_ContentInstance) resource;
                    if (!smaller(fc.szb, ci.cs) || !bigger(fc.sza, ci.cs))
                        return false;
                    // cnf must equal an entry of cty, when cty names any.
                    if (fc.cty != null && fc.cty.size() != 0) {
                        boolean istypeof = false;
                        for (String ty : fc.cty)
                            if (ty.equals(ci.cnf)) {
                                istypeof = true;
                                break;
                            }
                        if (!istypeof)
                            return false;
                    }
                }

                if (fc.atr != null && fc.atr.size() != 0) {
                    // Field names are resolved against the table for the resource's runtime class.
                    // Every listed attribute must equal its field by Objects.equals, so the
                    // attributes are combined with AND.
                    KryoConfiguration.ClassAccess access = KryoConfiguration.get(resource.getClass());
                    boolean matched = true;
                    for (m2m_attribute attr : fc.atr)
                        try {
                            int i = access.fieldIndex.get(attr.name);
                            if (!Objects.equals(access.fieldAccess.get(resource, i), attr.value)) {
                                matched = false;
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                            // field不存在
                            matched = false;
                            break;
                        }
                    if (!matched)
                        return false;
                    else return true;
                }
                return true;
            } else return false;
        } else return false;
    }

    /**
     * True when no bound is set or the date is at or after the bound.
     */
    private static boolean after(LocalDateTime range, Date date) {
        LocalDateTime now = local(date);
        return range == null || (now.isAfter(range) || now.isEqual(range));
    }

    /**
     * True when no bound is set or the date is strictly earlier than the bound.
     */
    private static boolean before(LocalDateTime range, Date date) {
        LocalDateTime now = local(date);
        return range == null || now.isBefore(range);
    }

    /**
     * Exclusive upper bound, so with range 5, a value of 4 passes and 5 fails.
     */
    private static boolean smaller(Integer range, Integer now) {
        return range == null || now < range;
    }

    /**
     * Inclusive lower bound, so with range 5, a value of 5 passes and 4 fails.
     */
    private static boolean bigger(Integer range, Integer now) {
        return range == null || now >= range;
    }

    /**
     * Uses the JVM default zone, so the filter bounds are read as wall-clock times in that zone.
     */
    private static LocalDateTime local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
