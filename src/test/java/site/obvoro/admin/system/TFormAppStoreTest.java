/*
 * Fetches TFormAppStore without a sign-in in this test and checks the default page carries an
 * advertisement section, while the device=phone variant shows the store introduction and
 * charging-model headings.
 */
package site.obvoro.admin.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.start.WebTestBase;

class TFormAppStoreTest extends WebTestBase {

    @Test
    void guestsSeeTheAppStore() throws Exception {
        assertTrue(get("TFormAppStore").body().contains("advertisement"));
        String phone = get("TFormAppStore?device=phone").body();
        assertTrue(phone.contains("商店简介") && phone.contains("收费模式"), phone);
    }
}
