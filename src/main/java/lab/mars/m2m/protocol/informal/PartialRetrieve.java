package lab.mars.m2m.protocol.informal;

import java.util.List;

/**
 * The names of the attributes a retrieve asks for.
 */
public class PartialRetrieve {
    public List<String> attributes;
}
