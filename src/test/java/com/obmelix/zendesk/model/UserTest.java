package com.obmelix.zendesk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.zendesk.Zendesk;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserTest {

    private static User.UserField mobile;

    @BeforeClass
    public static void knowUserFields() throws Exception {
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // one user field only, so that it is the first free one
        Zendesk.USER_FIELDS.clear();
        Zendesk.USER_FIELDS.add(mapper.readValue("{\"key\":\"mobile_number\"}", User.UserField.class));
        mobile = User.UserField.fromString("MOBILE_NUMBER");
    }

    @Test
    public void phonenumberTakesAPlusAndDigitsOnly() {
        assertEquals("+4930123", new Phonenumber("+4930123").toString());
        assertEquals(new Phonenumber("030123"), new Phonenumber("030123"));
        assertEquals(new Phonenumber("030123").hashCode(), new Phonenumber("030123").hashCode());
        assertTrue(new Phonenumber("0").isAnonymous());
        assertFalse(new Phonenumber("00").isAnonymous());
        for (String invalid : new String[] { null, "", "+", "030 123", "030-123", "4930+1", "anonymous" }) {
            try {
                new Phonenumber(invalid);
                fail(invalid);
            } catch (Phonenumber.IllegalPhonenumberException expected) {
            }
        }
    }

    @Test
    public void hasPhonenumberLooksAtPhoneAndUserFields() {
        User user = new User("+4930111", "Kunde", null);
        user.updatePhonenumberField(mobile, "+49170222");
        assertTrue(user.hasPhonenumber(new Phonenumber("+4930111")));
        assertTrue(user.hasPhonenumber(new Phonenumber("+49170222")));
        assertFalse(user.hasPhonenumber(new Phonenumber("4930111")));
    }

    @Test
    public void cloneFillsEmptyPhoneFirstThenAFreeUserField() {
        User noPhone = new User("", "Kunde", "k@example.com");
        noPhone.setId(7L);
        User clone = noPhone.cloneUserAndAddPhonenumber(new Phonenumber("+4930111"));
        assertEquals(Long.valueOf(7), clone.getId());
        assertEquals("+4930111", clone.getPhone());
        assertNull(clone.getEmail());
        assertTrue(clone.getUserFields().isEmpty());

        User withPhone = new User("+4930111", "Kunde", null);
        assertEquals("+49170222", withPhone.cloneUserAndAddPhonenumber(new Phonenumber("+49170222")).getUserFields().get(mobile));
        withPhone.updatePhonenumberField(mobile, "+49170222");
        try {
            withPhone.cloneUserAndAddPhonenumber(new Phonenumber("+49170333"));
            fail("no free field");
        } catch (RuntimeException expected) {
            assertEquals("No empty field available", expected.getMessage());
        }
    }
}
