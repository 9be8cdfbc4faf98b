package lab.mars.m2m.protocol.common;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Conditions on resources: creation time before crb and from cra, modification time from ms and
 * before us, state tag below sts and from stb, expiry before exb and from exa, content size from
 * sza and below szb, labels, resource types, content types and attributes, at most lim matches.
 * fu "discovery" asks for the matching children's ids.
 */
public class m2m_filterCriteria {
    public LocalDateTime crb, cra, ms, us, exb, exa;
    public Integer sts, stb, sza, szb, lim;
    public List<String> lbl, cty;
    public List<Integer> rty;
    public List<m2m_attribute> atr;
    public String fu;
}
