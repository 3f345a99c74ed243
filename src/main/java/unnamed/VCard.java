/*
 * Reads and edits a vcard-temp XML tree held as a single XmlElement. Getters return null when the
 * tree or the element they look for is absent. Setters first create an empty vCard element through
 * ensureVCard, then update the matching child or append a new one. Simple fields sit directly
 * under vCard, nested ones such as N/GIVEN or ADR/CTRY one level lower, and phone numbers are TEL
 * elements marked by empty type children.
 */
package unnamed;

import java.util.Vector;

public final class VCard {
    /**
     * Root vCard element; null until a constructor supplies one or a setter calls ensureVCard.
     */
    private XmlElement vcardElement = null;

    public VCard() {
    }

    public VCard(XmlElement xml) {
        this.vcardElement = xml;
    }

    public final String toString() {
        return vcardElement.toString();
    }

    public final XmlElement getVCardElement()
    { return vcardElement; }

    public final String getNickname()
    { return getField("NICKNAME"); }

    public final void setNickname(String nickName)
    { setField("NICKNAME", nickName); }

    public final String getJid()
    { return getField("JABBERID"); }

    public final String getEmail()
    { return getSubField("EMAIL", "USERID"); }

    public final void setEmail(String email)
    { setSubField("EMAIL", "USERID", email); }

    public final String getCellPhone()
    { return getTelNumber(new String[] { "CELL" }); }

    /**
     * Writes into the first TEL that has a CELL child, adding a NUMBER if it lacks one. Only when
     * no such TEL exists is a new TEL with CELL and NUMBER children appended.
     */
    public final void setCellPhone(String cellPhone) {
        String[] types = { "CELL" };
        String newNumber = cellPhone;
        XmlElement telElement;
        boolean setExistingNumber = false;
        ensureVCard();
        Vector phones = vcardElement.getAllChildrenByName("TEL");
        for (int i = 0; i < phones.size(); i++) {
            // Find the first TEL element of the right type and change its value
            telElement = (XmlElement) phones.elementAt(i);
            if (hasAllTypes(telElement, types)) {
                XmlElement telEl = telElement.findChild("NUMBER");
                if (telEl == null) {
                    telElement.addChild(new XmlElement("NUMBER", newNumber));
                }
                else {
                    telEl.setText(newNumber);
                }
                setExistingNumber = true;
                break;
            }
        }

        if (!setExistingNumber) { // add a new element
            telElement = new XmlElement("TEL");
                vcardElement.addChild(telElement);
            for (int j = 0; j < types.length; j++) {
                String string = types[j];
                telElement.addChild(new XmlElement(string));
            }
            telElement.addChild(new XmlElement("NUMBER", newNumber));
        }
    }

    public final String getVoicePhone()
    { return getTelNumber(new String[] { "VOICE" }); }

    public final String getUrl()
    { return getField("URL"); }

    public final void setUrl(String url)
    { setField("URL", url); }

    /**
     * Removes the ADR child, then adds a new one holding an empty HOME marker, LOCALITY and CTRY.
     */
    public final void setAddress(String city, String country) {
        ensureVCard();

        String elementName = "ADR", city_copy = city, country_copy = country;
        if (vcardElement != null) {
            vcardElement.removeChild(elementName);
        }
        XmlElement adr = new XmlElement(elementName, null);
        adr.addChild(new XmlElement("HOME", ""));
        adr.addChild(new XmlElement("LOCALITY", city_copy));
        adr.addChild(new XmlElement("CTRY", country_copy));
        vcardElement.addChild(adr);
    }

    public final String getCountry()
    { return getSubField("ADR", "CTRY"); }

    public final String getLocality()
    { return getSubField("ADR", "LOCALITY"); }

    public final String getGivenName()
    { return getSubField("N", "GIVEN"); }

    public final void setGivenName(String givenName) {
        // A blank name removes the element instead of storing empty text.
        if (MiscUtil.isBlank(givenName)) {
            removeSubField("N", "GIVEN");
        } else {
            setSubField("N", "GIVEN", givenName);
        }
    }

    public final String getFamilyName()
    { return getSubField("N", "FAMILY"); }

    public final void setFamilyName(String familyName) {
        if (MiscUtil.isBlank(familyName)) {
            removeSubField("N", "FAMILY");
        } else {
            setSubField("N", "FAMILY", familyName);
        }
    }

    /**
     * A missing or unrecognised value counts as searchable; only the text "0" returns false.
     */
    public final boolean isSearchable() {
        final String value = getField("X-SEARCHABLE");
        if ("1".equals(value)) return true;
        if ("0".equals(value)) return false;
        return true;
    }

    public final void setSearchable(boolean searchable) {
        if (searchable) {
            setField("X-SEARCHABLE", "1");
        } else {
            setField("X-SEARCHABLE", "0");
        }
    }

    private String getField(String name) {
        String value = null;
        XmlElement nickElement;
        if (vcardElement != null) {
            nickElement = vcardElement.findChild(name);
            if (nickElement != null) {
                value = nickElement.getText();
            }
        }
        return value;
    }

    /**
     * Looks up name, then subName inside it, and returns null if either level is missing: with no
     * N element, getGivenName returns null.
     */
    private String getSubField(String name, String subName) {
        String value = null;
        XmlElement element;
        if (vcardElement != null) {
            element = vcardElement.findChild(name);
            if (element != null) {
                XmlElement subElement = element.findChild(subName);
                if (subElement != null) {
                    value = subElement.getText();
                }
            }
        }
        return value;
    }

    /**
     * Updates the text of an existing child or appends a new one, so repeated calls do not add a
     * second element.
     */
    private void setField(String name, String value) {
        ensureVCard();
        XmlElement nickElement = vcardElement.findChild(name);
        if (nickElement == null) {
            nickElement = new XmlElement(name, value);
            vcardElement.addChild(nickElement);
        } else {
            nickElement.setText(value);
        }
    }

    /**
     * Works like setField one level down: the parent and the sub-element are each created only if
     * missing, so setEmail on an empty card builds EMAIL/USERID.
     */
    private void setSubField(String name, String subName, String value) {
        ensureVCard();
        XmlElement element = vcardElement.findChild(name);
        if (element == null) {
            element = new XmlElement(name);
            XmlElement sfield = new XmlElement(subName, value);
            element.addChild(sfield);
            vcardElement.addChild(element);
        } else {
            XmlElement subfield = element.findChild(subName);
            if (subfield == null) {
                XmlElement sfield = new XmlElement(subName, value);
                element.addChild(sfield);
            } else {
                subfield.setText(value);
            }
        }
    }

    /**
     * Creates the root as <vCard xmlns="vcard-temp"> on first use, so each setter has a tree to
     * write into.
     */
    private void ensureVCard() {
        if (vcardElement == null) {
            vcardElement = new XmlElement("vCard");
            vcardElement.setAttribute("xmlns", "vcard-temp");
        }
    }

    /**
     * Removes subName, and the parent too when that leaves it with no children: clearing GIVEN
     * from an N that holds only GIVEN removes N.
     */
    private void removeSubField(String name, String subName) {
        XmlElement element;
        if (vcardElement != null) {
            element = vcardElement.findChild(name);
            if (element != null) {
                element.removeChild(subName);
                if (element.getChildCount() == 0) {
                    vcardElement.removeChild(name);
                }
            }
        }
    }

    public final void setPhoto(String photoValue) {
        // <vCard xmlns='vcard-temp'>
        //   <PHOTO>
        //     <TYPE>image/jpeg</TYPE>
        //     <BINVAL>asldkjaf;lkjaf;lkj</BINVAL>
        //   </PHOTO>
        // </vCard>

        ensureVCard();
        // Creates PHOTO if missing, then stores the value in BINVAL through a NamedValue file
        // content rather than as plain text.
        XmlElement photo = vcardElement.findChild("PHOTO");
        if (photo == null) {
            photo = new XmlElement("PHOTO");
            vcardElement.addChild(photo);
        }
        XmlElement binval = photo.findChild("BINVAL");
        NamedValue nv = new NamedValue(photoValue);
        if (binval == null) {
            binval = new XmlElement("BINVAL");
                binval.setFileContent(nv);
            photo.addChild(binval);
        } else {
            binval.setFileContent(nv);
        }
    }

    /**
     * Uses the same PHOTO element as setPhoto, so calling the two in either order yields one PHOTO
     * with TYPE and BINVAL.
     */
    public final void setPhotoType(String imgType) {
        ensureVCard();
        XmlElement photo = vcardElement.findChild("PHOTO");
        if (photo == null) {
            photo = new XmlElement("PHOTO");
            vcardElement.addChild(photo);
        }
        XmlElement type = photo.findChild("TYPE");
        if (type == null) {
            type = new XmlElement("TYPE", imgType);
            photo.addChild(type);
        } else {
            type.setText(imgType);
        }
    }

    /**
     * Returns the NUMBER text of the first TEL carrying every requested type child, or null.
     */
    private String getTelNumber(String[] types) {
        String value = null;
        if (vcardElement == null) {
            return value;
        }
        Vector phones = vcardElement.getAllChildrenByName("TEL");
        XmlElement telElement;
        for (int i = 0; i < phones.size(); i++) {
            telElement = (XmlElement) phones.elementAt(i);
            if (hasAllTypes(telElement, types)) {
                value = telElement.getChildText("NUMBER");
                break;
            }
        }
        return value;
    }

    /**
     * Counts how many type names exist as children: {"CELL"} matches <TEL><CELL/><NUMBER/></TEL>
     * but not a TEL holding only VOICE. With no types, the count 0 equals the length, so it
     * returns true.
     */
    private static boolean hasAllTypes(XmlElement telElement, String[] types) {
        int matches = 0;
        for (int j = 0; j < types.length; j++) {
            XmlElement phoneTypeElement = telElement.findChild(types[j]);
            if (phoneTypeElement != null) {
                matches++;
                if (types.length == matches) {
                    break;
                }
            }
        }
        return (types.length == matches);
    }
}
