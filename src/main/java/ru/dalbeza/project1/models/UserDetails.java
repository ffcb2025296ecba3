/*
 * Carries a user's account details: email and phone contact lists, required-contact flags, the
 * Android app version string and support channels. The two email lookups scan the email list in
 * order and return the first contact whose flag matches. Contact and SupportContacts are
 * non-static inner classes, so each instance belongs to an enclosing UserDetails.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;

public class UserDetails {
    private ArrayList<Contact> emails = new ArrayList<>();
    private ArrayList<Contact> phones = new ArrayList<>();
    private boolean hasMaskedPhone;
    private long id;
    private boolean mandatoryEmail;
    private boolean mandatoryPhone;
    private String mobileAppLatestVersionAndroid;
    private String name;
    private String login;
    private String countryCode;
    private SupportContacts supportContacts;

    /**
     * Returns the first confirmed email in list order, or null if the list is null, empty or has
     * none confirmed. For example, [a unconfirmed, b confirmed, c confirmed] returns b.
     */
    public Contact getVerifiedEmail() {
        if(emails == null || emails.size() == 0) return null;
        for (Contact e : emails) {
            if(e.isConfirmed) return e;
        }
        return null;
    }

    /**
     * Returns the first email with a confirmation code sent. The flags are not exclusive here, so
     * an email that is both confirmed and code-sent can come back from both lookups.
     */
    public Contact getWaitingEmail() {
        if(emails == null || emails.size() == 0) return null;
        for (Contact e : emails) {
            if(e.isConfirmationCodeSent) return e;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this object.
     */
    public ArrayList<Contact> getEmails() {
        return emails;
    }

    public SupportContacts getSupportContacts() {
        return supportContacts;
    }

    public long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getMobileAppLatestVersionAndroid() {
        return mobileAppLatestVersionAndroid;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Contact> getPhones() {
        return phones;
    }

    public boolean isHasMaskedPhone() {
        return hasMaskedPhone;
    }

    public boolean isMandatoryEmail() {
        return mandatoryEmail;
    }

    public boolean isMandatoryPhone() {
        return mandatoryPhone;
    }

    public class Contact {
        private long id;
        private String value;
        private String name;
        private String comment;
        private boolean isConfirmed;
        private boolean isConfirmationCodeSent;
        private boolean isRemovable;
        private boolean isConfirmable;

        /**
         * Field-by-field shallow copy. Because Contact is an inner class, the clone gets the same
         * enclosing UserDetails as this one. String fields are shared, which is harmless because
         * they are immutable.
         */
        public Contact copy(){
            Contact clone = new Contact();
            clone.id = id;
            clone.value = value;
            clone.name = name;
            clone.comment = comment;
            clone.isConfirmed = isConfirmed;
            clone.isConfirmationCodeSent = isConfirmationCodeSent;
            clone.isRemovable = isRemovable;
            clone.isConfirmable = isConfirmable;
            return clone;
        }

        public boolean isConfirmationCodeSent() {
            return isConfirmationCodeSent;
        }

        public boolean isConfirmed() {
            return isConfirmed;
        }

        public boolean isRemovable() {
            return isRemovable;
        }

        public boolean isConfirmable() {
            return isConfirmable;
        }

        public String getComment() {
            return comment;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public class SupportContacts {
        public String telegram;
        public String whatsApp;
        public String email;
    }
}
