package quabedex.base.enums;

/**
 * Art eines Fragebogenelements: Block und Bildschirm, die Fragetypen und die
 * Variablenarten des JSON-Exports.
 */
public enum QTYPE
{
	block, screen,

	// Fragen
	singleq, multiq, numq, openq, singlegridq, multigridq,

	// Variablen
	group, array, compute;
}
