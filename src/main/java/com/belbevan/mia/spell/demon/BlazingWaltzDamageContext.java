/*
 * Counts nested open scopes per thread, so code can ask whether a Blazing Waltz damage scope is
 * active. Use open in try-with-resources.
 */
package com.belbevan.mia.spell.demon;

import com.mna.api.spells.base.ISpellDefinition;

public final class BlazingWaltzDamageContext { private static final ThreadLocal<Integer> DEPTH=ThreadLocal.withInitial(() -> 0); private BlazingWaltzDamageContext(){}
 public static boolean isBlazing(ISpellDefinition spell){return BlazingWaltzShape.isBlazingSpell(spell);}
 public static Scope open(){DEPTH.set(DEPTH.get()+1);return new Scope();}
 public static boolean isActive(){return DEPTH.get()>0;}
 /**
  * A second close does nothing, and reaching zero removes the thread's value.
  */
 public static final class Scope implements AutoCloseable { private boolean closed; public void close(){if(closed)return;closed=true;int depth=DEPTH.get()-1;if(depth<=0)DEPTH.remove();else DEPTH.set(depth);} }
}
