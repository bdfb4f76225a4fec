/*
 * C/C++ lexer for the editor. Rule order gives the 142 numbers the highlighter switches on:
 * 1-2 preprocessor lines, 3-77 keywords, 78-124 operators, 125 Identifier, 126-134 literals,
 * 135-138 user-defined literals, 139-140 whitespace, 141-142 comments. Preprocessor lines,
 * whitespace and comments go to the hidden channel.
 */
lexer grammar CPP14Lexer;

MultiLineMacro : '#' LineChar* ( '\\' '\r'? '\n' LineChar* )+ -> channel(HIDDEN) ;
Directive      : '#' LineChar* -> channel(HIDDEN) ;

// Keywords
Alignas          : 'alignas' ;
Alignof          : 'alignof' ;
Asm              : 'asm' ;
Auto             : 'auto' ;
Bool             : 'bool' ;
Break            : 'break' ;
Case             : 'case' ;
Catch            : 'catch' ;
Char             : 'char' ;
Char16           : 'char16_t' ;
Char32           : 'char32_t' ;
Class            : 'class' ;
Const            : 'const' ;
Constexpr        : 'constexpr' ;
Const_cast       : 'const_cast' ;
Continue         : 'continue' ;
Decltype         : 'decltype' ;
Default          : 'default' ;
Delete           : 'delete' ;
Do               : 'do' ;
Double           : 'double' ;
Dynamic_cast     : 'dynamic_cast' ;
Else             : 'else' ;
Enum             : 'enum' ;
Explicit         : 'explicit' ;
Export           : 'export' ;
Extern           : 'extern' ;
False            : 'false' ;
Final            : 'final' ;
Float            : 'float' ;
For              : 'for' ;
Friend           : 'friend' ;
Goto             : 'goto' ;
If               : 'if' ;
Inline           : 'inline' ;
Int              : 'int' ;
Long             : 'long' ;
Mutable          : 'mutable' ;
Namespace        : 'namespace' ;
New              : 'new' ;
Noexcept         : 'noexcept' ;
Nullptr          : 'nullptr' ;
Operator         : 'operator' ;
Override         : 'override' ;
Private          : 'private' ;
Protected        : 'protected' ;
Public           : 'public' ;
Register         : 'register' ;
Reinterpret_cast : 'reinterpret_cast' ;
Return           : 'return' ;
Short            : 'short' ;
Signed           : 'signed' ;
Sizeof           : 'sizeof' ;
Static           : 'static' ;
Static_assert    : 'static_assert' ;
Static_cast      : 'static_cast' ;
Struct           : 'struct' ;
Switch           : 'switch' ;
Template         : 'template' ;
This             : 'this' ;
Thread_local     : 'thread_local' ;
Throw            : 'throw' ;
True             : 'true' ;
Try              : 'try' ;
Typedef          : 'typedef' ;
Typeid           : 'typeid' ;
Typename         : 'typename' ;
Union            : 'union' ;
Unsigned         : 'unsigned' ;
Using            : 'using' ;
Virtual          : 'virtual' ;
Void             : 'void' ;
Volatile         : 'volatile' ;
Wchar            : 'wchar_t' ;
While            : 'while' ;

// Punctuation and operators
LeftParen       : '(' ;
RightParen      : ')' ;
LeftBracket     : '[' ;
RightBracket    : ']' ;
LeftBrace       : '{' ;
RightBrace      : '}' ;
Plus            : '+' ;
Minus           : '-' ;
Star            : '*' ;
Div             : '/' ;
Mod             : '%' ;
Caret           : '^' ;
And             : '&' ;
Or              : '|' ;
Tilde           : '~' ;
Not             : '!' ;
Assign          : '=' ;
Less            : '<' ;
Greater         : '>' ;
PlusAssign      : '+=' ;
MinusAssign     : '-=' ;
StarAssign      : '*=' ;
DivAssign       : '/=' ;
ModAssign       : '%=' ;
XorAssign       : '^=' ;
AndAssign       : '&=' ;
OrAssign        : '|=' ;
LeftShift       : '<<' ;
LeftShiftAssign : '<<=' ;
Equal           : '==' ;
NotEqual        : '!=' ;
LessEqual       : '<=' ;
GreaterEqual    : '>=' ;
AndAnd          : '&&' ;
OrOr            : '||' ;
PlusPlus        : '++' ;
MinusMinus      : '--' ;
Comma           : ',' ;
ArrowStar       : '->*' ;
Arrow           : '->' ;
Question        : '?' ;
Colon           : ':' ;
Doublecolon     : '::' ;
Semi            : ';' ;
Dot             : '.' ;
DotStar         : '.*' ;
Ellipsis        : '...' ;

Identifier : [a-zA-Z_\p{L}] [a-zA-Z_0-9\p{L}]* ;

// Literals
Integerliteral      : [1-9] ( '\''? [0-9] )* IntSuffix? ;
Octalliteral        : '0' ( '\''? [0-7] )* IntSuffix? ;
Hexadecimalliteral  : '0' [xX] HexDigits IntSuffix? ;
Binaryliteral       : '0' [bB] [01] ( '\''? [01] )* IntSuffix? ;
Floatingliteral     : ( Digits? '.' Digits | Digits '.' ) Exponent? [fFlL]?
                    | Digits Exponent [fFlL]?
                    ;
Hexfloatliteral     : '0' [xX] ( HexDigits? '.' HexDigits | HexDigits '.'? ) [pP] [+-]? Digits [fFlL]? ;
Characterliteral    : Encoding? '\'' ( ~['\\\r\n] | Escape )+ '\'' ;
Stringliteral       : Encoding? '"' ( ~["\\\r\n] | Escape )* '"' ;
Rawstringliteral    : Encoding? 'R"' [a-zA-Z0-9_]* '(' .*? ')' [a-zA-Z0-9_]* '"' ;

// User-defined literals: a literal followed by a suffix name
Userdefinedintegerliteral   : ( Digits | '0' [xX] HexDigits | '0' [bB] [01]+ ) UdSuffix ;
Userdefinedfloatingliteral  : ( Digits? '.' Digits | Digits '.' ) Exponent? UdSuffix
                            | Digits Exponent UdSuffix
                            ;
Userdefinedstringliteral    : Encoding? '"' ( ~["\\\r\n] | Escape )* '"' UdSuffix ;
Userdefinedcharacterliteral : Encoding? '\'' ( ~['\\\r\n] | Escape )+ '\'' UdSuffix ;

Whitespace   : [ \t\f]+ -> channel(HIDDEN) ;
Newline      : ( '\r' '\n'? | '\n' ) -> channel(HIDDEN) ;
BlockComment : '/*' .*? '*/' -> channel(HIDDEN) ;
LineComment  : '//' ~[\r\n]* -> channel(HIDDEN) ;

fragment LineChar  : ~[\r\n\\] | '\\' ~[\r\n] ;
fragment Digits    : [0-9] ( '\''? [0-9] )* ;
fragment HexDigits : [0-9a-fA-F] ( '\''? [0-9a-fA-F] )* ;
fragment Exponent  : [eE] [+-]? Digits ;
fragment IntSuffix : [uU] ( [lL] | 'll' | 'LL' )? | ( [lL] | 'll' | 'LL' ) [uU]? ;
fragment Encoding  : 'u8' | [uUL] ;
fragment Escape    : '\\' ( ['"?\\abfnrtv] | [0-7] [0-7]? [0-7]? | 'x' [0-9a-fA-F]+ | 'u' [0-9a-fA-F]+ | 'U' [0-9a-fA-F]+ | '\r'? '\n' ) ;
fragment UdSuffix  : [a-zA-Z_] [a-zA-Z_0-9]* ;
