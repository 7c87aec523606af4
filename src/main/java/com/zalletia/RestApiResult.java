/*
 * A plain data holder with three public result sections, each null until assigned.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
public class RestApiResult {

    public SessionParameters sessionparameters = null;
    public SessionResult sessionresult = null;
    public XSLTTemplate xsltemplate = null;

}
