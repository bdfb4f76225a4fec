/*
 * XML lexer for the editor. The token numbers are fixed by the tokens block: the highlighter and
 * the formatter switch on them.
 */
lexer grammar XMLLexer;

tokens {
    COMMENT, CDATA, DTD, EntityRef, CharRef, SEA_WS, OPEN, XMLDeclOpen, TEXT, CLOSE,
    SPECIAL_CLOSE, SLASH_CLOSE, SLASH, EQUALS, STRING, Name, S, PI
}

// Between tags
COMMENT       : '<!--' .*? '-->' ;
CDATA         : '<![CDATA[' .*? ']]>' ;
// A declaration such as <!DOCTYPE ...>, with its internal subset in brackets
DTD           : '<!' [a-zA-Z] ( '[' .*? ']' | Quoted | ~[>"'[] )* '>' ;
EntityRef     : '&' NameText ';' ;
CharRef       : '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';' ;
SEA_WS        : [ \t\r\n]+ ;
OPEN          : '<' -> pushMode(TAG) ;
// Wins over PI_OPEN on "<?xml " by rule order; "<?xml-stylesheet" is a longer PI_OPEN
XMLDeclOpen   : '<?xml' -> pushMode(TAG) ;
PI_OPEN       : '<?' NameText -> more, pushMode(PROC) ;
TEXT          : ~[<&]+ ;

// Inside a tag
mode TAG;
CLOSE         : '>' -> popMode ;
SPECIAL_CLOSE : '?>' -> popMode ;
SLASH_CLOSE   : '/>' -> popMode ;
SLASH         : '/' ;
EQUALS        : '=' ;
STRING        : Quoted ;
Name          : NameText ;
S             : [ \t\r\n]+ -> channel(HIDDEN) ;

// Inside a processing instruction: everything up to ?> becomes one PI token
mode PROC;
PI            : '?>' -> popMode ;
PI_TEXT       : . -> more ;

fragment Quoted    : '"' ~[<"]* '"' | '\'' ~[<']* '\'' ;
fragment NameText  : NameStart ( NameStart | [-.0-9\u00B7\u0300-\u036F\u203F-\u2040] )* ;
fragment NameStart : [:a-zA-Z_\u00C0-\u00D6\u00D8-\u00F6\u00F8-\u02FF\u0370-\u037D\u037F-\u1FFF\u200C-\u200D\u2070-\u218F\u2C00-\u2FEF\u3001-\uD7FF\uF900-\uFDCF\uFDF0-\uFFFD] ;
