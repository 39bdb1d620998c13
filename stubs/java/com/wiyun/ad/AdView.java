// Stand-in for the WiYun ad SDK's banner: only the type of a field that nothing sets.
package com.wiyun.ad;

public class AdView {
}
