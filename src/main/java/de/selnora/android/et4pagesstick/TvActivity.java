/*
 * Same startup routing as MainPageActivity under a separate activity class.
 */
package de.selnora.android.et4pagesstick;

public class TvActivity extends MainPageActivity {

}
