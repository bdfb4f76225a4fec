/*
 * JSON lexer for the editor. Rule order gives the numbers the highlighter and the formatter
 * switch on: 1-3 true/false/null, 4 STRING, 5-10 punctuation, 11 NUMBER, 12 WS.
 */
lexer grammar JSONLexer;

TRUE     : 'true' ;
FALSE    : 'false' ;
NULL     : 'null' ;
STRING   : '"' ( '\\' ( ["\\/bfnrt] | 'u' Hex Hex Hex Hex ) | ~["\\\u0000-\u001F] )* '"' ;
LBRACE   : '{' ;
RBRACE   : '}' ;
LBRACK   : '[' ;
RBRACK   : ']' ;
COMMA    : ',' ;
COLON    : ':' ;
NUMBER   : '-'? ( '0' | [1-9] [0-9]* ) ( '.' [0-9]+ )? ( [eE] [+-]? [0-9]+ )? ;
WS       : [ \t\r\n]+ -> channel(HIDDEN) ;

fragment Hex : [0-9a-fA-F] ;
