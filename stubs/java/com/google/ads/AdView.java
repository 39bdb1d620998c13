// Stand-in for the AdMob SDK's banner: only the type of a field that nothing sets.
package com.google.ads;

public class AdView {
}
