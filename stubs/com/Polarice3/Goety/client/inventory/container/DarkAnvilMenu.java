// Stand-in for Goety's DarkAnvilMenu (that mod can't be had here): only what this mod uses.
package com.Polarice3.Goety.client.inventory.container;

public class DarkAnvilMenu {
}
