/*
 * AboutUsActivity's toolbar screen, given the FAQ layout and title before onCreate.
 */
package com.solneria;

public class FAQActivity extends AboutUsActivity {

    public FAQActivity() {
        layout = R.layout.activity_faq;
        title = R.string.faq;
    }
}
