package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a tracker's SAML message informations in its column: {"samlMessageInformations": [...]}.
 * A stored value without the property reads as an empty list.
 */
public class SamlMessageInformationWrapper {

    /**
     * The field name is the JSON key, so renaming it would stop stored column values from being
     * read into this list.
     */
    public List<SAMLMessageInformation> samlMessageInformations = new ArrayList<>();
}
