// Stand-in for Malum's ISpiritAffiliatedItem (that mod can't be had here): only what this mod uses.
package com.sammy.malum.common.item;

public interface ISpiritAffiliatedItem {
}
