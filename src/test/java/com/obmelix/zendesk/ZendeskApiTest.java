package com.obmelix.zendesk;

import static org.junit.Assert.assertEquals;

import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.starface.zendesk.ZendeskTestBase;
import com.obmelix.zendesk.exceptions.EntityNotFoundException;
import com.obmelix.zendesk.exceptions.NoUniqueEntityException;
import com.obmelix.zendesk.model.User;

import org.junit.Test;

public class ZendeskApiTest extends ZendeskTestBase {

    @Test(expected = EntityNotFoundException.class)
    public void phoneSearchWithoutMatchThrows() throws Exception {
        new ZendeskApi(address, "admin@example.com", "secret").findUniqueUserByPhonenumber(new Phonenumber("+4930888999"));
    }

    @Test(expected = NoUniqueEntityException.class)
    public void phoneSearchWithSeveralMatchesThrows() throws Exception {
        ZendeskApi zendeskApi = new ZendeskApi(address, "admin@example.com", "secret");
        zendeskApi.createEntity(new User("+4930888001", "Zwilling A", null));
        zendeskApi.createEntity(new User("+4930888001", "Zwilling B", null));
        zendeskApi.findUniqueUserByPhonenumber(new Phonenumber("+4930888001"));
    }

    @Test
    public void phoneSearchFindsAnInternationalNumberAndAUserWithItInTwoFieldsOnce() throws Exception {
        ZendeskApi zendeskApi = new ZendeskApi(address, "admin@example.com", "secret");
        assertEquals(Long.valueOf(3), zendeskApi.findUniqueUserByPhonenumber(new Phonenumber("+4930111111")).getId());

        User twoFields = new User("030888002", "Doppelt", null);
        twoFields.updatePhonenumberField(User.UserField.fromString("mobile_number"), "030888002");
        Long id = zendeskApi.createEntity(twoFields).getId();
        assertEquals(id, zendeskApi.findUniqueUserByPhonenumber(new Phonenumber("030888002")).getId());
    }
}
