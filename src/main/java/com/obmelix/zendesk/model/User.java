/*
 * User record with a primary phone plus a map of extra user fields, used to hold and add phone
 * numbers. hasPhonenumber checks a number against the phone and every field value.
 * cloneUserAndAddPhonenumber builds a new User that carries only the id and the new number. The
 * number goes into the phone if that is empty, otherwise into the first field of
 * Zendesk.USER_FIELDS that this user has no value for. The nested UserField is looked up and
 * compared by its key alone.
 */
package com.obmelix.zendesk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonKey;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.zendesk.Zendesk;

import java.util.HashMap;
import java.util.Map;

public class User extends ZendeskEntity {
    
    private String name;
    private String email;
    private String phone;
    @JsonProperty("user_fields")
    private final Map<UserField, String> userFields = new HashMap<UserField, String>();

    public User() {
    }
    public User(String phone, String name, String email) {
        this.phone = phone;
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Map<UserField, String> getUserFields() {
        return userFields;
    }
    
    /**
     * Puts any string under the field and overwrites a value already stored there.
     */
    public void updatePhonenumberField(UserField userField, String input) {
        this.userFields.put(userField, input);
    }
    
    /**
     * Compares the number's toString form for exact equality, first with the phone and then with
     * every field value; null values never match.
     */
    public boolean hasPhonenumber(Phonenumber phonenumber) {
        if (this.phone != null && this.phone.equals(phonenumber.toString())) {
            return true;
        } else {
            for (String phonefieldNumber : this.userFields.values() ) {
                if (phonefieldNumber != null && phonefieldNumber.equals(phonenumber.toString())) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * The clone copies only the id, so name, email and fields this user already has stay unset in
     * the clone. It receives exactly one value: the phone, or a single user field.
     */
    public User cloneUserAndAddPhonenumber(Phonenumber phonenumber) {
        User userClone = new User();
        userClone.setId(this.id);

        // A null or empty phone takes the number directly, and no user field is filled.
        if (this.phone == null || this.phone.isEmpty()) {
            userClone.phone = phonenumber.toString();
        } else {
            // Zendesk.USER_FIELDS order decides which field gets the number. For example, if the
            // first entry is already set here and the second is missing, the second gets the
            // number.
            for (UserField userField : Zendesk.USER_FIELDS ) {
                if (!this.userFields.containsKey(userField) || this.userFields.get(userField) == null) {
                    userClone.updatePhonenumberField(userField, phonenumber.toString());
                    return userClone;
                }
            }
            
            // Reached only when every field in Zendesk.USER_FIELDS already holds a non-null value
            // for this user.
            throw new RuntimeException("No empty field available");
        }
        
        return userClone;
    }
    
    @Override
    public String toString() {
        return "User "+id+" ("+email+")";
    }
    
    /**
     * User field definition, identified by its key alone for equality and hashing.
     */
    public static class UserField extends ZendeskEntity {
        private String key;
        private boolean active;

        /**
         * Resolves the input to an entry of Zendesk.USER_FIELDS, ignoring case, so "Mobile" and
         * "MOBILE" return the same instance; an unmatched input throws.
         */
        @JsonCreator
        public static UserField fromString(String input) {
            for (UserField userField : Zendesk.USER_FIELDS) {
                if (userField.getKey().equalsIgnoreCase(input)) {
                    return userField;
                }
            }
            
            throw new RuntimeException("No such enum field known: " + input.toUpperCase());
        }
        
        /**
         * Names the field where it keys a user's "user_fields".
         */
        @JsonKey
        public String getKey() {
            return key;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Hashes only the key, matching equals, so two fields with the same key but a different id
         * or active flag collide. A field with a null key hashes to 29 * 7 = 203.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + (this.key != null ? this.key.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final UserField other = (UserField) obj;
            if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
                return false;
            }
            return true;
        }
        
        
    }
}
