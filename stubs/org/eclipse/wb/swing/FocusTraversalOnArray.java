// Stand-in for WindowBuilder's FocusTraversalOnArray, which no registry here serves: a small working
// replacement written from its caller (Window.initialize). Focus moves through the given components
// in array order and wraps around at either end.
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;

public class FocusTraversalOnArray extends FocusTraversalPolicy
{
	private final Component[] components;
	
	public FocusTraversalOnArray(Component[] components)
	{
		this.components = components;
	}
	
	private Component step(Component component, int delta)
	{
		int index = Arrays.asList(this.components).indexOf(component);
		int length = this.components.length;
		// Unlike WindowBuilder's class, this stub never skips hidden, disabled or unfocusable
		// components.
		return this.components[((index + delta) % length + length) % length];
	}
	
	public Component getComponentAfter(Container container, Component component)
	{
		return this.step(component, 1);
	}
	
	public Component getComponentBefore(Container container, Component component)
	{
		return this.step(component, -1);
	}
	
	public Component getFirstComponent(Container container)
	{
		return this.components[0];
	}
	
	public Component getLastComponent(Container container)
	{
		return this.components[this.components.length - 1];
	}
	
	public Component getDefaultComponent(Container container)
	{
		return this.getFirstComponent(container);
	}
}
