/*
 * XML parser for the editor: the tree behind the enclosing-range lookup, the reformatter and the
 * error marks.
 */
parser grammar XMLParser;

options { tokenVocab = XMLLexer; }

// No EOF: the reformatter writes every terminal of the tree
document  : prolog? misc* element misc* ;

prolog    : XMLDeclOpen attribute* SPECIAL_CLOSE ;

element   : OPEN Name attribute* CLOSE content OPEN SLASH Name CLOSE
          | OPEN Name attribute* SLASH_CLOSE
          ;

attribute : Name EQUALS STRING ;

content   : chardata? ( ( element | reference | CDATA | PI | COMMENT ) chardata? )* ;

reference : EntityRef | CharRef ;

chardata  : TEXT | SEA_WS ;

misc      : COMMENT | PI | SEA_WS | DTD ;
