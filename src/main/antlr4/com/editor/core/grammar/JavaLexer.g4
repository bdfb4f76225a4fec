/*
 * Java lexer for the editor. Rule order gives the numbers the highlighter switches on: keywords
 * 1-50, literals 51-60, separators 61-69, operators 70-107, WS 108, comments 109-110,
 * IDENTIFIER 111. Whitespace and comments go to the hidden channel.
 */
lexer grammar JavaLexer;

// Keywords
ABSTRACT     : 'abstract' ;
ASSERT       : 'assert' ;
BOOLEAN      : 'boolean' ;
BREAK        : 'break' ;
BYTE         : 'byte' ;
CASE         : 'case' ;
CATCH        : 'catch' ;
CHAR         : 'char' ;
CLASS        : 'class' ;
CONST        : 'const' ;
CONTINUE     : 'continue' ;
DEFAULT      : 'default' ;
DO           : 'do' ;
DOUBLE       : 'double' ;
ELSE         : 'else' ;
ENUM         : 'enum' ;
EXTENDS      : 'extends' ;
FINAL        : 'final' ;
FINALLY      : 'finally' ;
FLOAT        : 'float' ;
FOR          : 'for' ;
IF           : 'if' ;
GOTO         : 'goto' ;
IMPLEMENTS   : 'implements' ;
IMPORT       : 'import' ;
INSTANCEOF   : 'instanceof' ;
INT          : 'int' ;
INTERFACE    : 'interface' ;
LONG         : 'long' ;
NATIVE       : 'native' ;
NEW          : 'new' ;
PACKAGE      : 'package' ;
PRIVATE      : 'private' ;
PROTECTED    : 'protected' ;
PUBLIC       : 'public' ;
RETURN       : 'return' ;
SHORT        : 'short' ;
STATIC       : 'static' ;
STRICTFP     : 'strictfp' ;
SUPER        : 'super' ;
SWITCH       : 'switch' ;
SYNCHRONIZED : 'synchronized' ;
THIS         : 'this' ;
THROW        : 'throw' ;
THROWS       : 'throws' ;
TRANSIENT    : 'transient' ;
TRY          : 'try' ;
VOID         : 'void' ;
VOLATILE     : 'volatile' ;
WHILE        : 'while' ;

// Literals
DECIMAL_LITERAL   : ( '0' | [1-9] ( '_'* Digits )? ) [lL]? ;
HEX_LITERAL       : '0' [xX] HexDigits [lL]? ;
OCT_LITERAL       : '0' '_'* [0-7] ( [0-7_]* [0-7] )? [lL]? ;
BINARY_LITERAL    : '0' [bB] [01] ( [01_]* [01] )? [lL]? ;
FLOAT_LITERAL     : ( Digits '.' Digits? | '.' Digits ) Exponent? [fFdD]?
                  | Digits ( Exponent [fFdD]? | [fFdD] )
                  ;
HEX_FLOAT_LITERAL : '0' [xX] ( HexDigits '.'? | HexDigits? '.' HexDigits ) [pP] [+-]? Digits [fFdD]? ;
BOOL_LITERAL      : 'true' | 'false' ;
CHAR_LITERAL      : '\'' ( ~['\\\r\n] | Escape ) '\'' ;
STRING_LITERAL    : '"' ( ~["\\\r\n] | Escape )* '"'
                  | '"""' [ \t]* '\r'? '\n' ( ~'\\' | Escape )*? '"""'
                  ;
NULL_LITERAL      : 'null' ;

// Separators
LPAREN : '(' ;
RPAREN : ')' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACK : '[' ;
RBRACK : ']' ;
SEMI   : ';' ;
COMMA  : ',' ;
DOT    : '.' ;

// Operators
ASSIGN         : '=' ;
GT             : '>' ;
LT             : '<' ;
BANG           : '!' ;
TILDE          : '~' ;
QUESTION       : '?' ;
COLON          : ':' ;
EQUAL          : '==' ;
LE             : '<=' ;
GE             : '>=' ;
NOTEQUAL       : '!=' ;
AND            : '&&' ;
OR             : '||' ;
INC            : '++' ;
DEC            : '--' ;
ADD            : '+' ;
SUB            : '-' ;
MUL            : '*' ;
DIV            : '/' ;
BITAND         : '&' ;
BITOR          : '|' ;
CARET          : '^' ;
MOD            : '%' ;
ADD_ASSIGN     : '+=' ;
SUB_ASSIGN     : '-=' ;
MUL_ASSIGN     : '*=' ;
DIV_ASSIGN     : '/=' ;
AND_ASSIGN     : '&=' ;
OR_ASSIGN      : '|=' ;
XOR_ASSIGN     : '^=' ;
MOD_ASSIGN     : '%=' ;
LSHIFT_ASSIGN  : '<<=' ;
RSHIFT_ASSIGN  : '>>=' ;
URSHIFT_ASSIGN : '>>>=' ;
ARROW          : '->' ;
COLONCOLON     : '::' ;
AT             : '@' ;
ELLIPSIS       : '...' ;

// Hidden
WS           : [ \t\r\n\f]+ -> channel(HIDDEN) ;
COMMENT      : '/*' .*? '*/' -> channel(HIDDEN) ;
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN) ;

IDENTIFIER   : [\p{L}$_] [\p{L}\p{Nd}$_]* ;

fragment Digits    : [0-9] ( [0-9_]* [0-9] )? ;
fragment HexDigits : [0-9a-fA-F] ( [0-9a-fA-F_]* [0-9a-fA-F] )? ;
fragment Exponent  : [eE] [+-]? Digits ;
fragment Escape    : '\\' ( [btnfrs"'\\] | [0-7] [0-7]? [0-7]? | 'u'+ [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] | '\r'? '\n' ) ;
