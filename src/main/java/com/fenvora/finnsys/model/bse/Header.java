/*
 * Public fields that the Simple XML serializer writes through their @Element annotations, with the
 * wsa prefix kept literally in each element name.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;

/**
 * WS-Addressing SOAP header. The wsa prefix is declared by the soap:Header field that holds this,
 * and both values must be set before the request is written.
 */
public class Header {
    @Element(name = "wsa:Action")
    public String action;
    @Element(name = "wsa:To")
    public String to;
}
