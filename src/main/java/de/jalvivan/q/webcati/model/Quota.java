package de.jalvivan.q.webcati.model;

import java.io.Serializable;

/**
 * Quota Model
 */
public class Quota implements Serializable
	{
	private static final long serialVersionUID = 1122325242905845163L;
	private String name;
	private String desc;
	private Integer current;
	private Integer target;
	
	public Quota(String name)
		{
		this.name = name;
		// Target starts at 0, while current stays null until filled.
		this.target = 0;
		}
	
	/**
	 * gibt den Wert null zurück wenn der Quota nicht gefüllt ist.
	 */
	public final Integer getCurrent()
		{
		return this.current;
		}
	
	/**
	 * Getter
	 * @return returns target
	 */
	public final Integer getTarget()
		{
		return this.target;
		}


	/**
	 * Getter
	 * @return returns desc
	 */
	public final String getDesc()
		{
		return this.desc;
		}

	/**
	 * Two quotas are equal when their names are equal; desc, current and target are not compared.
	 */
	@Override
	public boolean equals(Object o)
		{
		if (!(o instanceof Quota))
			{
			return false;
			}
		Quota other = (Quota) o;
		return other.name.equals(this.name);
		}

	@Override
	public int hashCode()
		{
		// A null name hashes to 0.
		return this.name == null ? 0 : this.name.hashCode();
		}
	
	}
